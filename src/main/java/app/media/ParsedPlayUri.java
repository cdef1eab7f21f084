/*
 * Holds the fields UrlParams.parsePlayUri fills; index and position default to zero.
 */
package app.media;

public class ParsedPlayUri {
    public String path = null;
    public String title = null;
    public int index = 0;
    public int position = 0;
    public String type = null;
    public String drmScheme = null;
    public String drmLicenseUrl = null;
}
