/*
 * Completes taskSource from a Continuation once the source task finishes, running the continuation
 * on the given executor. A cancelled source cancels taskSource without calling the continuation.
 * Otherwise the continuation's return value becomes the result, and anything it throws becomes the
 * exception.
 */
package app.core;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

final class ContinueWithListener<TResult, TContinuationResult> implements TaskCallback<TResult> {
    private final Executor executor;
    private final Continuation<TResult, TContinuationResult> continuation;
    private final TaskImpl<TContinuationResult> taskSource;

    ContinueWithListener(Executor executor, Continuation<TResult, TContinuationResult> continuation, TaskImpl<TContinuationResult> taskSource) {
        this.executor = executor;
        this.continuation = continuation;
        this.taskSource = taskSource;
    }

    @Override
    public void onComplete(final Task<TResult> task) {
        executor.execute(() -> {
            if (task.isCanceled()) {
                taskSource.trySetCanceled();
                return;
            }
            try {
                taskSource.setResult(continuation.then(task));
            } catch (RuntimeExecutionException e) {
                // The cause is set instead of the wrapper when it is an Exception, so callers see
                // the original failure.
                taskSource.setException(e.getCause() instanceof Exception ? (Exception) e.getCause() : e);
            } catch (Exception e) {
                taskSource.setException(e);
            }
        });
    }
}
