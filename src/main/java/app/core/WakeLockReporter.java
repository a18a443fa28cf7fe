/*
 * Builds a WakeLockEvent for selected wake lock event types and sends it to a stats service
 * through startService. A static Boolean gates all reporting, and it is read lazily. isEnabled
 * sets it to false on first use, so each log call returns early unless enabled was set to true
 * beforehand. Both log methods share the one instance that getInstance returns.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.android.gms.common.stats.WakeLockEvent;

import java.util.List;

public class WakeLockReporter {
    public static Boolean enabled = null;
    public static WakeLockReporter instance = new WakeLockReporter();

    public static WakeLockReporter getInstance() {
        return instance;
    }

    /**
     * Same report with a timeout of 0.
     */
    public void logWakeLock(Context context, String eventKey, int eventType, String wakeLockName, String secondaryName, String codePackage, int wakeLockType, List<String> callingPackages) {
        logWakeLockEvent(context, eventKey, eventType, wakeLockName, secondaryName, codePackage, wakeLockType, callingPackages, 0L);
    }

    public void logWakeLockEvent(Context context, String eventKey, int eventType, String wakeLockName, String secondaryName, String codePackage, int wakeLockType, List<String> callingPackages, long timeout) {
        if (!isEnabled()) {
            return;
        }
        // A null or empty key ends the call on every branch here without sending anything.
        if (TextUtils.isEmpty(eventKey)) {
            String valueOf = String.valueOf(eventKey);
            if (valueOf.length() != 0) {
                "missing wakeLock key. ".concat(valueOf);
                return;
            }
            return;
        }
        // Only event types 7, 8, 10 and 11 produce an event; any other type is dropped without
        // notice.
        if (7 == eventType || 8 == eventType || 10 == eventType || 11 == eventType) {
            long currentTimeMillis = System.currentTimeMillis();
            // Stamps wall-clock time and elapsedRealtime, reads device state and battery
            // percentage now, and passes the calling packages and this app's package name through
            // WakeLockStats.
            startLogService(context, new WakeLockEvent(currentTimeMillis, eventType, wakeLockName, wakeLockType, WakeLockStats.packageList(callingPackages), eventKey, SystemClock.elapsedRealtime(), DeviceState.getState(context), secondaryName, WakeLockStats.packageName(context.getPackageName()), DeviceState.getBatteryPercentage(context), timeout, codePackage, false));
        }
    }

    public static boolean isEnabled() {
        if (enabled == null) {
            enabled = Boolean.FALSE;
        }
        return enabled.booleanValue();
    }

    /**
     * Any exception from startService is caught and ignored, so a failed start never reaches the
     * caller.
     */
    public static void startLogService(Context context, WakeLockEvent wakeLockEvent) {
        try {
            context.startService(new Intent().setComponent(StatsService.COMPONENT).putExtra("com.google.android.gms.common.stats.EXTRA_LOG_EVENT", wakeLockEvent));
        } catch (Exception ignored) {
        }
    }
}
