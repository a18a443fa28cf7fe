/*
 * Supplies a WorkScheduler to a Dagger-style injection graph from four providers. get asks each
 * provider for its value on every call and passes the values to provideScheduler. provideScheduler
 * delegates to SchedulingModule_WorkSchedulerFactory.workScheduler and rejects a null result.
 * create is a static equivalent of the constructor that stores the providers without calling them,
 * so nothing is resolved until get runs.
 */
package app.core;

import android.content.Context;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;

import javax.inject.Provider;
import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.datatransport.runtime.dagger.internal.Preconditions;
import com.google.android.datatransport.runtime.scheduling.SchedulingModule_WorkSchedulerFactory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.time.Clock;

public final class SchedulerFactory implements Factory<WorkScheduler> {
    public final Provider<Context> contextProvider;
    public final Provider<EventStore> storeProvider;
    public final Provider<SchedulerConfig> schedulerConfigProvider;
    public final Provider<Clock> clockProvider;

    public SchedulerFactory(Provider<Context> contextProvider2, Provider<EventStore> storeProvider2, Provider<SchedulerConfig> schedulerConfigProvider2, Provider<Clock> clockProvider2) {
        this.contextProvider = contextProvider2;
        this.storeProvider = storeProvider2;
        this.schedulerConfigProvider = schedulerConfigProvider2;
        this.clockProvider = clockProvider2;
    }

    public static SchedulerFactory create(Provider<Context> contextProvider2, Provider<EventStore> storeProvider2, Provider<SchedulerConfig> schedulerConfigProvider2, Provider<Clock> clockProvider2) {
        return new SchedulerFactory(contextProvider2, storeProvider2, schedulerConfigProvider2, clockProvider2);
    }

    public static WorkScheduler provideScheduler(Context context, EventStore store, SchedulerConfig config, Clock clock) {
        // checkNotNull throws NullPointerException with this message if the module returns null,
        // so callers never receive null from here.
        return Preconditions.checkNotNull(SchedulingModule_WorkSchedulerFactory.workScheduler(context, store, config, clock), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public WorkScheduler get() {
        // Providers are read in the order context, store, config, clock on each call. No scheduler
        // is cached, so each get builds its result anew.
        return provideScheduler(this.contextProvider.get(), this.storeProvider.get(), this.schedulerConfigProvider.get(), this.clockProvider.get());
    }
}
