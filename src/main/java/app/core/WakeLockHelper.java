/*
 * Acquires and releases a WakeLock, logging runtime errors instead of letting them propagate.
 */
package app.core;

import android.os.PowerManager;

public class WakeLockHelper {
    public static void acquireWakeLock(PowerManager.WakeLock wakeLock) {
        try {
            // The 2000 ms timeout lets the system release the lock by itself after two seconds; a
            // null lock fails here and is only logged.
            wakeLock.acquire(2000L);
        } catch (RuntimeException e) {
            AppLogger.logError("unable to acquire wake lock  " + e.getMessage(), e);
        }
    }

    public static void releaseWakeLock(PowerManager.WakeLock wakeLock) {
        if (wakeLock == null) {
            return;
        }
        try {
            // Releasing a lock that is not held throws, so release runs only while the lock is
            // held.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (RuntimeException e) {
            AppLogger.logError("unable to release wake lock " + e.getMessage(), e);
        }
    }
}
