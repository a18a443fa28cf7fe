/*
 * Chains a continuation that runs only on success. When the source task finishes, a failure or
 * cancellation is copied straight into taskSource. A success runs the continuation on the given
 * executor. The Task the continuation returns is then watched, and this object, registered as its
 * success, failure and cancel listener, copies that outcome into taskSource.
 */
package app.core;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

final class SuccessTaskRunner<TResult, TContinuationResult> implements TaskCallback<TResult>, OnSuccessListener<TContinuationResult>, OnFailureListener, OnCanceledListener {
    private final Executor executor;
    private final SuccessContinuation<TResult, TContinuationResult> continuation;
    private final TaskImpl<TContinuationResult> taskSource;

    SuccessTaskRunner(Executor executor, SuccessContinuation<TResult, TContinuationResult> continuation, TaskImpl<TContinuationResult> taskSource) {
        this.executor = executor;
        this.continuation = continuation;
        this.taskSource = taskSource;
    }

    @Override
    public void onComplete(final Task<TResult> task) {
        // Failures and cancellations skip both the executor and the continuation.
        if (!task.isSuccessful()) {
            if (task.isCanceled()) {
                taskSource.trySetCanceled();
            } else {
                taskSource.setException(task.getException());
            }
            return;
        }
        executor.execute(() -> {
            Task<TContinuationResult> next;
            try {
                next = continuation.then(task.getResult());
            } catch (CancellationException e) {
                taskSource.trySetCanceled();
                return;
            } catch (Exception e) {
                taskSource.setException(e);
                return;
            }
            // The continuation must return a Task; a null return fails the result with a
            // NullPointerException instead of leaving it pending.
            if (next == null) {
                taskSource.setException(new NullPointerException("Continuation returned null"));
                return;
            }
            // Registering for all three outcomes means taskSource is completed whichever way next
            // ends.
            next.addOnSuccessListener(TaskExecutors.DIRECT, this);
            next.addOnFailureListener(TaskExecutors.DIRECT, this);
            next.addOnCanceledListener(TaskExecutors.DIRECT, this);
        });
    }

    @Override
    public void onSuccess(TContinuationResult result) {
        taskSource.setResult(result);
    }

    @Override
    public void onFailure(Exception exception) {
        taskSource.setException(exception);
    }

    @Override
    public void onCanceled() {
        taskSource.trySetCanceled();
    }
}
