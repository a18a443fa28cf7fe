/*
 * Reports whether an installed app is in the stopped state by testing the FLAG_STOPPED bit of its
 * ApplicationInfo flags.
 */
package app.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class PackageUtils {
    private PackageUtils() {
    }

    public static boolean isPackageBlocked(Context context, String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return (info.flags & ApplicationInfo.FLAG_STOPPED) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed is reported as not stopped rather than raising an
            // error.
            return false;
        }
    }
}
