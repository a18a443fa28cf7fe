/*
 * Lazily created process-wide client that numbers requests and places them on a shared queue. It
 * returns a pending result for each request. The id counter, the queue and the singleton are each
 * guarded by locks.
 */
package app.core;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.concurrent.GuardedBy;

public final class MessengerIpcClient {
	@GuardedBy("MessengerIpcClient.class")
	public static MessengerIpcClient instance;

	public final Context applicationContext;

	@GuardedBy("this")
	public RequestQueue requestQueue = new RequestQueue(this, null);
	public final ScheduledExecutorService executor;

	@GuardedBy("this")
	public int nextMessageId = 1;

	public MessengerIpcClient(Context context, ScheduledExecutorService scheduledExecutorService) {
		this.executor = scheduledExecutorService;
		// Stores the application-level context derived from the given one.
		this.applicationContext = context.getApplicationContext();
	}

	public static ScheduledExecutorService getExecutor(MessengerIpcClient ipcClient) {
		return ipcClient.executor;
	}

	public static Context getApplicationContext(MessengerIpcClient ipcClient) {
		return ipcClient.applicationContext;
	}

	public static synchronized MessengerIpcClient getInstance(Context context) {
		if (instance == null) {
			// Creates the instance on first use with a one-thread scheduled executor. Later calls
			// ignore their context.
			instance = new MessengerIpcClient(context, ExecutorFactory.getInstance().newScheduledExecutor(1, new NamedThreadFactory("MessengerIpcClient"), ExecutorConfig.DEFAULT));
		}
		return instance;
	}

	/**
	 * Returns the current id and then increments it, so ids start at 1.
	 */
	public final synchronized int nextId() {
		int i;
		i = this.nextMessageId;
		this.nextMessageId = i + 1;
		return i;
	}

	/**
	 * The first argument is not read; the id always comes from nextId.
	 */
	public final PendingResult<Bundle> sendBundleRequest(int i, Bundle bundle) {
		return enqueue(new BundleRequest(nextId(), 1, bundle));
	}

	public final PendingResult<Void> sendNoReplyRequest(int i, Bundle bundle) {
		return enqueue(new VoidRequest(nextId(), 2, bundle));
	}

	public final synchronized <T> PendingResult<T> enqueue(Request<T> request) {
		if (Log.isLoggable("MessengerIpcClient", 3)) {
		String requestText = String.valueOf(request);
		int length = requestText.length();
		StringBuilder message = new StringBuilder(9 + length);
		message.append("Queueing ").append(requestText);
		}

		// When the queue refuses the request, the queue is replaced by a new one and the request
		// is added there.
		if (!this.requestQueue.add(request)) {
			this.requestQueue = new RequestQueue(this, null);
			this.requestQueue.add(request);
		}
		return request.completer.getTask();
	}
}
