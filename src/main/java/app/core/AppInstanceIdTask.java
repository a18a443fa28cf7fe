/*
 * Runs as a Callable that returns the app instance id from the app state held by the storage
 * source. When the consent check is switched on, it returns null unless both the stored consent
 * settings for the app and the consent string in the app info grant analytics storage. Feature
 * flags are loaded before any check.
 */
package app.core;

import com.google.android.gms.measurement.internal.zzp;

import java.util.concurrent.Callable;

/**
 * Retrieves the app instance id in the background.
 */
public final class AppInstanceIdTask implements Callable {

    public final StorageSource storage;
    public final zzp appInfo;

    public AppInstanceIdTask(StorageSource storage, zzp appInfo) {
        this.storage = storage;
        this.appInfo = appInfo;
    }

    @Override
    public final Object call() {
        FeatureFlags.load();

        // Return null if analytics storage is denied.
        boolean enabled =
                storage.getConfig().switch__2(null, Constants.CHECK_STORAGE_CONSENT);
        if (enabled) {
            boolean shouldFetchAppInstanceId =
                    storage.getConsentSettings(
                                    Checks.checkNotNull(appInfo.do__4))
                            .isAnalyticsStorageGranted()
                            && ConsentSettings.fromString(appInfo.this__2)
                            .isAnalyticsStorageGranted();
            if (!shouldFetchAppInstanceId) {
                storage.getMonitor().logger()
                        .log("Analytics storage consent denied. Returning null app instance id");
                return null;
            }
        }

        // Reached when the consent check is switched off or both consent sources grant analytics
        // storage.
        return storage.getAppState(appInfo).getAppInstanceId();
    }
}
