package app.core;

import android.os.Bundle;

import androidx.annotation.RecentlyNonNull;

/**
 * Thin wrapper that forwards every call to the ThreadConfig delegate.
 */
public class AnalyticsFacade {

    public final ThreadConfig delegate;

    public AnalyticsFacade(ThreadConfig delegate) {
        this.delegate = delegate;
    }

    public void logEvent(@RecentlyNonNull String str, @RecentlyNonNull String str2, @RecentlyNonNull Bundle bundle) {
        delegate.logEvent(str, str2, bundle);
    }

    public void setUserProperty(@RecentlyNonNull String str, @RecentlyNonNull String str2, @RecentlyNonNull Object obj) {
        // Always passes true as the fourth argument to the delegate.
        delegate.setUserProperty(str, str2, obj, true);
    }

    public void setEventListener(@RecentlyNonNull AnalyticsListener analyticsListener) {
        this.delegate.setEventListener(analyticsListener);
    }

    public final void setDataCollectionEnabled(boolean z) {
        this.delegate.setDataCollectionEnabled(z);
    }

    public interface AnalyticsListener extends BaseEventListener {}
}
