/*
 * Singleton Provider<Integer> returning the event store schema version on each get. The instance
 * lives in a nested Holder, created when Holder is first initialized.
 */
package app.core;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_SchemaVersionFactory;
import javax.inject.Provider;

public final class IntegerProvider implements Provider<Integer> {

    public static final class Holder {
        public static final IntegerProvider INSTANCE = new IntegerProvider();

        public static IntegerProvider getInstance() {
            return INSTANCE;
        }
    }

    public static IntegerProvider getInstance() {
        return Holder.getInstance();
    }

    public static int getValue() {
        return EventStoreModule_SchemaVersionFactory.schemaVersion();
    }

    @Override
    public Integer get() {
        return getValue();
    }
}
