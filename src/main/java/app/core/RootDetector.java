/*
 * Checks a fixed list of su paths with File.exists. Then, given a context, it asks PackageManager
 * for each listed package. The first hit returns true; no hit returns false.
 */
package app.core;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;

/**
 * Tells whether the device is rooted: an su binary on one of the usual paths, or a root manager
 * app installed.
 */
public class RootDetector {

    public static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
            "/su/bin/su", "/system/app/Superuser.apk"
    };

    public static final String[] ROOT_PACKAGES = {
            "com.topjohnwu.magisk", "eu.chainfire.supersu", "com.koushikdutta.superuser",
            "com.noshufou.android.su", "com.thirdparty.superuser"
    };

    public static boolean isRooted(Context context) {
        // The file checks run first and need no context, so a null context still gets them.
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            for (String pkg : ROOT_PACKAGES) {
                try {
                    pm.getPackageInfo(pkg, 0);
                    // getPackageInfo returning at all means the package is installed. A package
                    // that is absent throws NameNotFoundException, and the loop just moves on to
                    // the next name.
                    return true;
                } catch (PackageManager.NameNotFoundException e) {

                }
            }
        }
        return false;
    }
}
