/*
 * Dagger-style factory that builds a SchedulerConfig from a Clock: get pulls a Clock from the
 * injected provider and passes it to the static provideSchedulerConfig, which delegates to
 * SchedulingConfigModule_ConfigFactory.config.
 */
package app.core;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;

import javax.inject.Provider;
import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.datatransport.runtime.dagger.internal.Preconditions;
import com.google.android.datatransport.runtime.scheduling.SchedulingConfigModule_ConfigFactory;
import com.google.android.datatransport.runtime.time.Clock;

public final class SchedulerConfigFactory implements Factory<SchedulerConfig> {
    public final Provider<Clock> moduleProvider;

    public SchedulerConfigFactory(Provider<Clock> moduleProvider) {
        this.moduleProvider = moduleProvider;
    }

    public static SchedulerConfig provideSchedulerConfig(Clock clock) {
        // checkNotNull throws NullPointerException with this message if config returns null.
        return Preconditions.checkNotNull(SchedulingConfigModule_ConfigFactory.config(clock), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static SchedulerConfigFactory create(Provider<Clock> moduleProvider) {
        return new SchedulerConfigFactory(moduleProvider);
    }

    @Override
    public SchedulerConfig get() {
        // A Clock is requested from the provider on each call, and no config is cached here.
        return provideSchedulerConfig(this.moduleProvider.get());
    }
}
