/*
 * Singleton Provider<Clock>, held in a nested Holder, that yields the event clock on each get.
 */
package app.core;

import com.google.android.datatransport.runtime.dagger.internal.Preconditions;
import com.google.android.datatransport.runtime.time.Clock;
import com.google.android.datatransport.runtime.time.TimeModule_EventClockFactory;
import javax.inject.Provider;

public final class ProvidedValueFactory implements
        Provider<Clock> {

    public static ProvidedValueFactory getInstance() {
        return Holder.getInstance();
    }

    public static Clock provideValue() {
        // Dagger's checkNotNull throws NullPointerException with this message if eventClock
        // returns null.
        return Preconditions.checkNotNull(TimeModule_EventClockFactory.eventClock(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public Clock get() {
        return provideValue();
    }

    public static final class Holder {
        public static final ProvidedValueFactory INSTANCE = new ProvidedValueFactory();

        public static ProvidedValueFactory getInstance() {
            return INSTANCE;
        }
    }
}
