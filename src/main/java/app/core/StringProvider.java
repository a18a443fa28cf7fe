/*
 * javax.inject Provider whose get returns the event-store database name from
 * EventStoreModule_DbNameFactory. A null name makes Preconditions.checkNotNull fail with the given
 * message. create always returns the single instance held by the nested Holder class.
 */
package app.core;

import com.google.android.datatransport.runtime.dagger.internal.Preconditions;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_DbNameFactory;
import javax.inject.Provider;

public final class StringProvider implements Provider<String> {
  @Override
  public String get() {
    return provideString();
  }

  public static StringProvider create() {
    return Holder.create();
  }

  public static String provideString() {
    return Preconditions.checkNotNull(EventStoreModule_DbNameFactory.dbName(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static final class Holder {
    /**
     * The JVM builds this instance only when Holder is first used, which gives lazy creation
     * without explicit locking.
     */
    public static final StringProvider INSTANCE = new StringProvider();

    public static StringProvider create() {
      return INSTANCE;
    }
  }
}
