/*
 * Wraps ContextCompat.checkSelfPermission. The two methods are identical, so either name gives the
 * same answer for the same permission.
 */
package app.core;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * Runtime permission checks; both forms answer PackageManager.PERMISSION_GRANTED (0) or
 * PERMISSION_DENIED.
 */
public class PermissionHelper {

    public static int checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
