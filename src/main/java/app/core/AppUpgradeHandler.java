/*
 * Clears the stored forced-update and message-shown flags when forced, or when the installed
 * version meets the stored latest version.
 */
package app.core;

import android.content.Context;

import in.nic.gimkerala.Gim.Application.GIMApplication;

/**
 * Runs once after the installed version changes: an update notice that the new version now
 * satisfies is dropped, so the old prompt does not come back.
 */
public class AppUpgradeHandler {

    public static void handleUpgrade(boolean force) {
        Context context = GIMApplication.getAppContext();
        String latest = PreferenceStore2.getString("LATEST_APK_VERSION_AVAILABLE", "", context);
        // An empty stored version counts as met, so the flags are cleared. With installed code 45
        // and a stored 46, they stay set unless force is true.
        if (force || AppInfo.isCurrentVersion(context, latest)) {
            PreferenceStore2.putBoolean("LATEST_APK_VERSION_AVAILABLE_FORCE_UPDATE", false, context);
            PreferenceStore2.putBoolean("LATEST_APK_MESSAGE_SHOWN", false, context);
        }
    }
}
