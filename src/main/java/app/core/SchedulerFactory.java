package app.core;

import android.content.Context;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;

import javax.inject.Provider;

/**
 * Injection factory that builds a scheduler from four providers. No result is cached, so every
 * get() produces a fresh instance.
 */
public final class SchedulerFactory implements BindingFactory<ConnectionListener> {
    public final Provider<Context> contextProvider;
    public final Provider<Store> storeProvider;
    public final Provider<SchedulerConfig> schedulerConfigProvider;
    public final Provider<Clock> clockProvider;

    public SchedulerFactory(Provider<Context> contextProvider2, Provider<Store> storeProvider2, Provider<SchedulerConfig> schedulerConfigProvider2, Provider<Clock> clockProvider2) {
        this.contextProvider = contextProvider2;
        this.storeProvider = storeProvider2;
        this.schedulerConfigProvider = schedulerConfigProvider2;
        this.clockProvider = clockProvider2;
    }

    /**
     * Static counterpart of the constructor. Each call returns a new factory over the same
     * providers.
     */
    public static SchedulerFactory create(Provider<Context> contextProvider2, Provider<Store> storeProvider2, Provider<SchedulerConfig> schedulerConfigProvider2, Provider<Clock> clockProvider2) {
        return new SchedulerFactory(contextProvider2, storeProvider2, schedulerConfigProvider2, clockProvider2);
    }

    public static ConnectionListener provideScheduler(Context context, Store store, SchedulerConfig config, Clock clock) {
        // A null from createScheduler is rejected with this message instead of being returned.
        return NullChecks.checkNotNull(SchedulerModule.createScheduler(context, store, config, clock), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public ConnectionListener get() {
        // All four providers are read on every call, in the order context, store, config and
        // clock.
        return provideScheduler(this.contextProvider.get(), this.storeProvider.get(), this.schedulerConfigProvider.get(), this.clockProvider.get());
    }
}
