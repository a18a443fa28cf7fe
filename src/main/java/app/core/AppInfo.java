/*
 * Reads version and identity data for the running package, caching the PackageInfo in a static
 * field on first use. The version getters all go through getPackageInfo and fall back to 0 or an
 * empty string when the lookup failed. isCurrentVersion and its three aliases, which give the same
 * result, compare the installed code with a version given as text. getDeviceId prefers the
 * platform id, and otherwise creates and stores a random one.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.util.UUID;

/**
 * The installed package's version and the device id sent to the server.
 */
public class AppInfo {

    public static PackageInfo packageInfo;

    public static void init(Context context) {
        // Clearing first forces a fresh lookup instead of reusing an earlier result.
        packageInfo = null;
        getPackageInfo(context);
    }

    public static PackageInfo getPackageInfo(Context context) {
        if (packageInfo == null) {
            try {
                packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                // On failure packageInfo stays null, so the next call tries the lookup again.
                AppLogger.log(e.getMessage(), e);
            }
        }
        return packageInfo;
    }

    public static long getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        if (info == null) {
            return 0L;
        }
        // From API 28 the long code also carries the major-version high bits; older levels have
        // only the int versionCode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return info.getLongVersionCode();
        }
        return info.versionCode;
    }

    public static String getAppVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static String getApkVersion(Context context) {
        return String.valueOf(getVersionCode(context));
    }

    public static String getBuildNumber(Context context) {
        // For example, versionName 2.1 and code 45 give 2.1 (45).
        return getAppVersion(context) + " (" + getVersionCode(context) + ")";
    }

    /**
     * ANDROID_ID where the platform gives one, otherwise an id made once and kept in its own
     * preferences file, so that a logout, which wipes PREF_GIM, keeps it.
     */
    public static String getDeviceId(Context context) {
        String id = null;
        try {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
        if (id == null || id.isEmpty()) {
            SharedPreferences device = context.getSharedPreferences("GIM_DEVICE", Context.MODE_PRIVATE);
            id = device.getString("DEVICE_UUID", "");
            if (id.isEmpty()) {
                // The random UUID has its hyphens removed, leaving 32 hex characters.
                id = UUID.randomUUID().toString().replace("-", "");
                // commit writes synchronously, so the id is stored before it is returned and later
                // calls read the same value.
                device.edit().putString("DEVICE_UUID", id).commit();
            }
        }
        return id;
    }

    /**
     * True when the installed version code is at least the given one; an empty or unreadable
     * version number counts as no newer version.
     */
    public static boolean isCurrentVersion(Context context, String versionNo) {
        if (versionNo == null || versionNo.trim().isEmpty()) {
            return true;
        }
        try {
            // For example, with installed code 45: 46 gives false, 45 with surrounding spaces
            // gives true after trimming, and abc gives true through the catch.
            return getVersionCode(context) >= Long.parseLong(versionNo.trim());
        } catch (NumberFormatException e) {
            return true;
        }
    }

    public static boolean isLatestVersion(Context context, String versionNo) {
        // This method and the next two only delegate, so all four give the same answer.
        return isCurrentVersion(context, versionNo);
    }

    public static boolean isUpToDate(Context context, String versionNo) {
        return isCurrentVersion(context, versionNo);
    }

    public static boolean isVersionInstalled(Context context, String versionNo) {
        return isCurrentVersion(context, versionNo);
    }

    /**
     * Local backups live in the app's external files folder, so they need mounted external storage.
     */
    public static boolean isBackupAllowed(Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && context.getExternalFilesDir(null) != null;
    }

    /**
     * The app's identity label used by the end-to-end sessions; the same on every install.
     */
    public static String getInfo(Context context) {
        return context.getPackageName();
    }

    public static String create(Context context) {
        return getInfo(context);
    }
}
