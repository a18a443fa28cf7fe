/*
 * Reacts to activity resume and pause events by driving foregroundTimer, backgroundTimer and a
 * ResumeListener on the shared service, and logs each event's time. On resume,
 * ConfigFlags.lifecycleFlag chooses which timer resumes first and under which service conditions.
 * On pause, backgroundTimer always pauses, and foregroundTimer pauses only when the service's
 * private__2 check holds. Both paths call checkState and then ensureHandler, which lazily creates
 * the single main-looper handler returned by getHandler.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;

public final class SessionActivityTracker extends BaseComponent {
    public final ResumeListener activityResumeListener;
    public final ForegroundTimer foregroundTimer;
    public final BackgroundTimer backgroundTimer;
    public Handler mainHandler;

    public SessionActivityTracker(com.google.android.gms.measurement.internal.try_ service) {
        super(service);
        this.activityResumeListener = new ResumeListener(this);
        this.foregroundTimer = new ForegroundTimer(this);
        this.backgroundTimer = new BackgroundTimer(this);
    }

    @Override
    public final boolean isTimingEnabled() {
        return false;
    }

    /**
     * Returns null until ensureHandler has run at least once.
     */
    public static Handler getHandler(SessionActivityTracker tracker) {
        return tracker.mainHandler;
    }

    public static void onActivityResumed(SessionActivityTracker tracker, long j) {
        tracker.checkState();
        tracker.ensureHandler();
        tracker.service.for__3().switch__2().if__3("Activity resumed, time", Long.valueOf(j));
        // With the flag set, the foreground timer resumes when either of two service checks holds,
        // and the background timer resumes after it. Without the flag, the background timer
        // resumes first and the foreground timer depends on one check only.
        if (tracker.service.extends__2().switch__2(null, ConfigFlags.lifecycleFlag)) {
            if (tracker.service.extends__2().private__2() || tracker.service.finally__2().for__5.do__4()) {
                tracker.foregroundTimer.resume(j);
            }
            tracker.backgroundTimer.resume();
        } else {
            tracker.backgroundTimer.resume();
            if (tracker.service.extends__2().private__2()) {
                tracker.foregroundTimer.resume(j);
            }
        }
        ResumeListener listener = tracker.activityResumeListener;
        listener.tracker.checkState();
        // The listener is updated only while the service's catch__2 check is true. The call with
        // false is skipped when the flag is set.
        if (listener.tracker.service.catch__2()) {
            if (!listener.tracker.service.extends__2().switch__2(null, ConfigFlags.lifecycleFlag)) {
                listener.tracker.service.finally__2().for__5.if__3(false);
            }
            listener.update(listener.tracker.service.new__4().if__3(), false);
        }
    }

    public static void onActivityPaused(SessionActivityTracker tracker, long j) {
        tracker.checkState();
        tracker.ensureHandler();
        tracker.service.for__3().switch__2().if__3("Activity paused, time", Long.valueOf(j));
        tracker.backgroundTimer.pause(j);
        if (tracker.service.extends__2().private__2()) {
            tracker.foregroundTimer.pause(j);
        }
        ResumeListener listener = tracker.activityResumeListener;
        if (!listener.tracker.service.extends__2().switch__2(null, ConfigFlags.lifecycleFlag)) {
            listener.tracker.service.finally__2().for__5.if__3(true);
        }
    }

    public static void prepareHandler(SessionActivityTracker tracker) {
        tracker.ensureHandler();
    }

    public final void ensureHandler() {
        checkState();
        // The handler is created once on the main looper and then reused by every later call.
        if (this.mainHandler == null) {
            this.mainHandler = new MainLooperHandler(Looper.getMainLooper());
        }
    }
}
