/*
 * Fetches a package's ApplicationInfo through PackageManagerHolder with flag value 0 and tests its
 * flags for FLAG_STOPPED.
 */
package app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import app.pm.PackageManagerHolder;

public class SystemPackageUtils {

    public static boolean isSystemPackage(Context context, String packageName) {
        "com.google.android.gms".equals(packageName);

        try {
            ApplicationInfo applicationInfo = PackageManagerHolder.getInstance(context)
                            .getApplicationInfo(packageName, 0);
            return (applicationInfo.flags & ApplicationInfo.FLAG_STOPPED) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            // A package name the manager cannot find gives false rather than an exception.
            return false;
        }
    }

}
