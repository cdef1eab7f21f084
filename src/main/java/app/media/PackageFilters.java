/*
 * Package checks that mark every package allowed except one fixed name, treat all packages as
 * enabled and always return an empty label, without using the context.
 */
package app.media;

import android.content.Context;

public class PackageFilters
{
    public static boolean isAllowedPackage(Context context, String pkg)
    {
        return (!pkg.equals("billing.castandsharingextension"));
    }

    public static boolean isEnabledPackage(Context context, String pkg)
    {
        return (true);
    }

    public static String getPackageLabel(Context context, String pkg)
    {
        return ("");
    }
}
