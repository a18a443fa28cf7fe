package app.core;

import java.util.concurrent.Executor;

import javax.inject.Provider;

/**
 * Factory that builds {@link TaskHandler} instances from four providers.
 */
public final class SchedulerFactory2
		implements app.core.Provider<TaskHandler> {
	/**
	 * These are javax.inject providers, not the app.core.Provider type this class implements.
	 */
	public final Provider<Executor> executorProvider;

	public final Provider<Store> configProvider;

	public final Provider<ConnectionListener> storageProvider;

	public final Provider<Transport> transportProvider;

	/**
	 * Creates a new SchedulerFactory2 instance.
	 *
	 * @param executorProvider
	 *            Provider for the Executor dependency
	 * @param configProvider
	 *            Provider for the Store dependency
	 * @param storageProvider
	 *            Provider for the ConnectionListener dependency
	 * @param transportProvider
	 *            Provider for the Transport dependency
	 */
	public SchedulerFactory2(Provider<Executor> executorProvider,
			Provider<Store> configProvider,
			Provider<ConnectionListener> storageProvider,
			Provider<Transport> transportProvider) {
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
	 *            Provider for the Store dependency.
	 * @param storageProvider
	 *            Provider for the ConnectionListener dependency.
	 * @param transportProvider
	 *            Provider for the Transport dependency.
	 * @return A new instance of SchedulerFactory2.
	 */
	public static SchedulerFactory2 create(
			Provider<Executor> executorProvider,
			Provider<Store> configProvider,
			Provider<ConnectionListener> storageProvider,
			Provider<Transport> transportProvider) {
		// Same as the constructor.
		return new SchedulerFactory2(executorProvider, configProvider,
				storageProvider, transportProvider);
	}

	/**
	 * Creates a new TaskHandler with the provided dependencies.
	 *
	 * @param executor
	 *            The Executor
	 * @param config
	 *            The Store
	 * @param persistence
	 *            The ConnectionListener
	 * @param delivery
	 *            The Transport
	 * @return A new TaskHandler instance
	 */
	public static TaskHandler newInstance(Executor executor,
			Store config,
			ConnectionListener persistence, Transport delivery) {
		// Lets callers build a TaskHandler from ready instances without any providers.
		return new TaskHandler(executor, config, persistence, delivery);
	}

	@Override
	public TaskHandler get() {
		// Each call asks all four providers again, in executor, config, storage, transport order,
		// and returns a new TaskHandler; nothing is cached here.
		return newInstance(this.executorProvider.get(),
				this.configProvider.get(), this.storageProvider.get(),
				this.transportProvider.get());
	}
}
