/*
 * Encodes playback options as query parameters after a fixed "?nxext=1" marker appended to a path,
 * and decodes them into a ParsedPlayUri. The marker is how parsePlayUri tells whether a string
 * carries parameters at all. getQueryParam falls back to scanning the text after the marker when
 * Uri cannot read the query.
 */
package app.media;

import android.net.Uri;

public class UrlParams {

    /**
     * Adds the marker once, and only when some parameter will follow. Then it adds index, position
     * and extra as title, each only when positive or non-empty, appended as given without
     * encoding. Example: ("/m/a.mp4", 3, 1500, null) gives
     * "/m/a.mp4?nxext=1&index=3&position=1500", while (path, 0, 0, null) returns the path
     * unchanged.
     */
    static public String appendPlayParams(String filePath, int index, int position, String extra) {
        String lastPlaySourceUrl = filePath;
        if (index > 0 || position > 0 || (extra != null && !extra.isEmpty())) {
            if (!lastPlaySourceUrl.contains("?nxext=1")) {
                lastPlaySourceUrl += "?nxext=1";
            }
        }

        if (index > 0) {
            lastPlaySourceUrl += "&index=" + index;
        }
        if (position > 0) {
            lastPlaySourceUrl += "&position=" + position;
        }
        if (extra != null && !extra.isEmpty()) {
            lastPlaySourceUrl += "&title=" + extra;
        }
        return lastPlaySourceUrl;
    }


    /**
     * Follows the same marker rule as appendPlayParams, adding type, drm_scheme, drm_license_url
     * and title in that order, each only when non-empty. When every argument is null or empty, the
     * path is returned as is.
     */
    static public String appendMediaParams(String filePath, String mediaType,
                                    String laDrmScheme, String laServerUrl, String title)
    {

        String lastPlaySourceUrl = filePath;
        if (
                (mediaType != null && !mediaType.isEmpty()) ||
                (laDrmScheme != null && !laDrmScheme.isEmpty()) ||
                (laServerUrl != null && !laServerUrl.isEmpty()) ||
                (title != null && !title.isEmpty())
            ) {
            if (!lastPlaySourceUrl.contains("?nxext=1")) {
                lastPlaySourceUrl += "?nxext=1";
            }
            if (mediaType != null && !mediaType.isEmpty()) {
                lastPlaySourceUrl += "&type=" + mediaType;
            } 
            
            if (laDrmScheme != null && !laDrmScheme.isEmpty()) {
                lastPlaySourceUrl += "&drm_scheme=" + laDrmScheme;
            }
            if (laServerUrl != null && !laServerUrl.isEmpty()) {
                lastPlaySourceUrl += "&drm_license_url=" + laServerUrl;
            }
            if (title != null && !title.isEmpty()) {
                lastPlaySourceUrl += "&title=" + title;
            }
        }
        return lastPlaySourceUrl;
    }

    /**
     * When Uri.getQueryParameter returns normally, its result, null included, is returned
     * directly. The text scan runs only when it throws, as Uri does for opaque URIs. Scan example
     * for "position" in "x?nxext=1&index=3&position=1500": skipping the marker and one more
     * character leaves "index=3&position=1500", cutting after "position=" leaves "1500", and no
     * "&" remains.
     */
    static private String getQueryParam(Uri uri, String param) {
        try {
            String value = uri.getQueryParameter(param);
            return value;
        }
        catch (Exception ex) {
        }
        String uriString = uri.toString();
        if (uriString.contains("?nxext=1")) {
            String args = uriString.substring(uriString.indexOf("?nxext=1") + "?nxext=1".length() + 1);
            if (args.contains(param + "=")) {
                args = args.substring(args.indexOf(param) + param.length() + 1);
                if (args.contains("&")) {
                    args = args.substring(0, args.indexOf("&"));
                }
                return args;
            }
        }

        return null;
    }


    /**
     * A null string leaves parsedPlayUri untouched. Otherwise path is always set, and the other
     * fields are read only when the marker is present. index and position are reset to 0 when
     * missing or not an integer. title, type, drmScheme and drmLicenseUrl change only when a
     * non-empty value is found, so a reused object can carry them over from an earlier call.
     * Example: "/m/a.mp4?nxext=1&index=3" gives index 3 and position 0.
     */
    public static void parsePlayUri(String playUriString, ParsedPlayUri parsedPlayUri) {
        if (playUriString == null) return;

        Uri uri = Uri.parse(playUriString);
        parsedPlayUri.path = MediaUtils.resolveMediaPath(playUriString);
        if (playUriString.contains("?nxext=1")) {
            String value = UrlParams.getQueryParam(uri, "title");
            if (value != null && !value.isEmpty()) {
                parsedPlayUri.title = value;
            }

            value = UrlParams.getQueryParam(uri, "index");
            if (value != null) {
                try {
                    parsedPlayUri.index = Integer.parseInt(value);
                } catch (Exception ex) {
                    parsedPlayUri.index = 0;
                }
            } 
            else {
                parsedPlayUri.index = 0;
            }

            value = UrlParams.getQueryParam(uri, "position");
            if (value != null) {
                try {
                    parsedPlayUri.position = Integer.parseInt(value);
                } catch (Exception ex) {
                    parsedPlayUri.position = 0;
                }
            } 
            else {
                parsedPlayUri.position = 0;
            }

            value = UrlParams.getQueryParam(uri, "type");
            if ((value) != null && !value.isEmpty()) {
                parsedPlayUri.type = value;
            }
            
            value = UrlParams.getQueryParam(uri, "drm_scheme");
            if ((value) != null && !value.isEmpty()) {
                parsedPlayUri.drmScheme = value;
            }

            value = UrlParams.getQueryParam(uri, "drm_license_url");
            if ((value) != null && !value.isEmpty()) {
            parsedPlayUri.drmLicenseUrl = value;
            }
        }
    }
}
