/*
 * Runs a continuation that returns another task, then chains the listener onto that task's
 * success, failure and cancellation. Failures thrown by the continuation itself are reported
 * straight to the listener. A result that is not a Task, including null, is reported as a failure.
 */
package app.core;

import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.CancellationException;

final class ContinuationRunnable implements Runnable {
    private final ContinuationListener listener;
    private final Task task;

    ContinuationRunnable(ContinuationListener listener, Task task) {
        this.listener = listener;
        this.task = task;
    }

    @Override
    public void run() {
        Object next;
        try {
            next = ContinuationListener.getContinuation(listener).then(task);
        } catch (CancellationException e) {
            listener.onCanceled();
            return;
        } catch (RuntimeExecutionException e) {
            // Caught before the general Exception handler so the wrapper can be unwrapped: the
            // wrapped Exception is passed on, or the wrapper itself when the cause is not an
            // Exception.
            listener.onFailure(e.getCause() instanceof Exception ? (Exception) e.getCause() : e);
            return;
        } catch (Exception e) {
            listener.onFailure(e);
            return;
        }
        if (!(next instanceof Task)) {
            listener.onFailure(new NullPointerException("Continuation returned null"));
            return;
        }
        Task nextTask = (Task) next;
        nextTask.addOnSuccessListener(TaskExecutors.DIRECT, listener);
        nextTask.addOnFailureListener(TaskExecutors.DIRECT, listener);
        nextTask.addOnCanceledListener(TaskExecutors.DIRECT, listener);
    }
}
