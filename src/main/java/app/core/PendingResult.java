/*
 * Declares a pending result that takes either a result callback or a status callback, exposes an
 * integer value, and can be cancelled. Subclasses supply all behaviour.
 */
package app.core;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public abstract class PendingResult<R extends Result> {
	
	public abstract void if__3(do_ callback);
	
	public interface do_ {
		void do__4(Status status);
	}
	
	public abstract void setResultCallback(ResultCallback<? super R> callback);
	
	public abstract Integer case__3();
	
	public abstract void cancel();
	
	public abstract boolean isCanceled();

}
