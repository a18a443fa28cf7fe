/*
 * Chains a continuation onto a task. When the source task completes, onComplete hands a
 * ContinuationRunnable, built from this listener and the task, to the executor. The three listener
 * callbacks then forward the continuation's outcome to taskSource as a result, an exception or a
 * cancellation.
 */
package app.core;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

public final class ContinuationListener<TResult, TContinuationResult> implements OnCanceledListener, OnFailureListener, OnSuccessListener<TContinuationResult>, TaskCallback<TResult> {
   public final Executor executor;
   public final Continuation<TResult, TContinuationResult> continuation;
   /**
    * Receives the continuation's outcome. Cancellation uses trySetCanceled, while failure and
    * success call setException and setResult.
    */
   public final TaskImpl<TContinuationResult> taskSource;

   @Override
   public final void onFailure(Exception exception) {
      this.taskSource.setException(exception);
   }

   public ContinuationListener(Executor executor, Continuation<TResult, TContinuationResult> continuation, TaskImpl<TContinuationResult> taskSource) {
      this.executor = executor;
      this.continuation = continuation;
      this.taskSource = taskSource;
   }

   /**
    * Static way to read a listener's continuation.
    */
   public static Continuation getContinuation(ContinuationListener listener) {
      return listener.continuation;
   }

   @Override
   public final void onCanceled() {
      this.taskSource.trySetCanceled();
   }

   @Override
   public final void onComplete(Task<TResult> task) {
      // The executor decides which thread runs the continuation.
      this.executor.execute(new ContinuationRunnable(this, task));
   }

   @Override
   public final void onSuccess(TContinuationResult result) {
      this.taskSource.setResult(result);
   }
}
