package app.core;

import java.util.concurrent.Executor;

import javax.inject.Provider;
import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer_Factory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

/**
 * Factory that builds {@link WorkInitializer} instances from four providers.
 */
public final class SchedulerFactory2
		implements Factory<WorkInitializer> {
	/**
	 * These are javax.inject providers, not the Factory type this class implements.
	 */
	public final Provider<Executor> executorProvider;

	public final Provider<EventStore> configProvider;

	public final Provider<WorkScheduler> storageProvider;

	public final Provider<SynchronizationGuard> transportProvider;

	/**
	 * Creates a new SchedulerFactory2 instance.
	 *
	 * @param executorProvider
	 *            Provider for the Executor dependency
	 * @param configProvider
	 *            Provider for the EventStore dependency
	 * @param storageProvider
	 *            Provider for the WorkScheduler dependency
	 * @param transportProvider
	 *            Provider for the SynchronizationGuard dependency
	 */
	public SchedulerFactory2(Provider<Executor> executorProvider,
			Provider<EventStore> configProvider,
			Provider<WorkScheduler> storageProvider,
			Provider<SynchronizationGuard> transportProvider) {
		// Providers are only stored here; none is called until get().
		this.executorProvider = executorProvider;
		this.configProvider = configProvider;
		this.storageProvider = storageProvider;
		this.transportProvider = transportProvider;
	}

	/**
	 * Creates a new instance of SchedulerFactory2 using the provided dependency
	 * providers.
	 * 
	 * @param executorProvider
	 *            Provider for the Executor dependency.
	 * @param configProvider
	 *            Provider for the EventStore dependency.
	 * @param storageProvider
	 *            Provider for the WorkScheduler dependency.
	 * @param transportProvider
	 *            Provider for the SynchronizationGuard dependency.
	 * @return A new instance of SchedulerFactory2.
	 */
	public static SchedulerFactory2 create(
			Provider<Executor> executorProvider,
			Provider<EventStore> configProvider,
			Provider<WorkScheduler> storageProvider,
			Provider<SynchronizationGuard> transportProvider) {
		// Same as the constructor.
		return new SchedulerFactory2(executorProvider, configProvider,
				storageProvider, transportProvider);
	}

	/**
	 * Creates a new WorkInitializer with the provided dependencies.
	 *
	 * @param executor
	 *            The Executor
	 * @param config
	 *            The EventStore
	 * @param persistence
	 *            The WorkScheduler
	 * @param delivery
	 *            The SynchronizationGuard
	 * @return A new WorkInitializer instance
	 */
	public static WorkInitializer newInstance(Executor executor,
			EventStore config,
			WorkScheduler persistence, SynchronizationGuard delivery) {
		// Lets callers build a WorkInitializer from ready instances without any providers.
		return WorkInitializer_Factory.newInstance(executor, config, persistence, delivery);
	}

	@Override
	public WorkInitializer get() {
		// Each call asks all four providers again, in executor, config, storage, transport order,
		// and returns a new WorkInitializer; nothing is cached here.
		return newInstance(this.executorProvider.get(),
				this.configProvider.get(), this.storageProvider.get(),
				this.transportProvider.get());
	}
}
