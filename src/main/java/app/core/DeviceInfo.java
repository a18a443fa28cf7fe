/*
 * Exposes the running Android API level as a constant that is read once, when the class loads.
 */
package app.core;

import android.os.Build;

/**
 * Facts about the device the app runs on.
 */
public class DeviceInfo {

    public static final int sdkInt = Build.VERSION.SDK_INT;
}
