/*
 * Exposes event logging, user properties, an event listener and a switch for data collection, each
 * forwarded directly to the zzef delegate held in the final field.
 */
package app.core;

import android.os.Bundle;
import com.google.android.gms.internal.measurement.zzef;
import com.google.android.gms.measurement.internal.zzhg;


/**
 * Thin wrapper that forwards every call to the zzef delegate.
 */
public class AnalyticsFacade {

    public final zzef delegate;

    public AnalyticsFacade(zzef delegate) {
        this.delegate = delegate;
    }

    public void logEvent(@RecentlyNonNull String str, @RecentlyNonNull String str2, @RecentlyNonNull Bundle bundle) {
        delegate.zzz(str, str2, bundle);
    }

    public void setUserProperty(@RecentlyNonNull String str, @RecentlyNonNull String str2, @RecentlyNonNull Object obj) {
        // User properties are always passed on with a fourth argument of true.
        delegate.zzO(str, str2, obj, true);
    }

    public void setEventListener(@RecentlyNonNull AnalyticsListener analyticsListener) {
        this.delegate.zzC(analyticsListener);
    }

    public final void setDataCollectionEnabled(boolean z) {
        this.delegate.zzI(z);
    }

    /**
     * Lets callers register listeners of the delegate's listener type through this facade.
     */
    public interface AnalyticsListener extends zzhg {}
}
