/*
 * Carries one finished request's URL, status code, error, body and headers, and when run hands all
 * of them to the completion on whichever thread executes the task.
 */
package app.core;

import java.util.List;
import java.util.Map;
import com.google.android.gms.common.internal.Preconditions;

/**
 * Passes a finished result to its {@link Completion3}.
 */
public final class CallbackTask implements Runnable {

	public final String url;
	public final int statusCode;
	public final Completion3 completion;
	public final byte[] body;
    public final Throwable error;
    public final Map<String, List<String>> headers;

	public CallbackTask(String url, Completion3 completion, int statusCode, Throwable error, byte[] body, Map headers, CallbackKey key) {
    	this.url = url;
    	this.statusCode = statusCode;
        this.error = error;
    	this.body = body;
        // A null completion is rejected here, so run never has to check it.
        Preconditions.checkNotNull(completion);
        this.headers = headers;
        this.completion = completion;
    }
 
	@Override
	public final void run() {
        completion.onResponse(url, statusCode, error, body, headers);
	}
}
