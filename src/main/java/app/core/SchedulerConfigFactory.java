package app.core;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;

import javax.inject.Provider;

/**
 * Builds a SchedulerConfig from the clock that the provider returns.
 */
public final class SchedulerConfigFactory implements ValueFactory<SchedulerConfig> {
    public final Provider<TimeSource> moduleProvider;

    public SchedulerConfigFactory(Provider<TimeSource> moduleProvider) {
        this.moduleProvider = moduleProvider;
    }

    public static SchedulerConfig provideSchedulerConfig(TimeSource clock) {
        // A null config from createConfig fails here with this message rather than later.
        return NullChecks.checkNotNull(SchedulingSetup.createConfig(clock), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static SchedulerConfigFactory create(Provider<TimeSource> moduleProvider) {
        return new SchedulerConfigFactory(moduleProvider);
    }

    @Override
    public SchedulerConfig get() {
        // The clock is fetched again on every get() call.
        return provideSchedulerConfig(this.moduleProvider.get());
    }
}
