/*
 * Forwards a Task's failure to an OnFailureListener and runs the listener on the given executor.
 */
package app.core;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

final class FailureListenerRunner<TResult> implements TaskCallback<TResult> {
    private final Executor executor;
    private final OnFailureListener listener;

    FailureListenerRunner(Executor executor, OnFailureListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public void onComplete(final Task<TResult> task) {
        // Successful and cancelled tasks are ignored, so the listener sees only failures, each
        // with its exception.
        if (!task.isSuccessful() && !task.isCanceled()) {
            executor.execute(() -> listener.onFailure(task.getException()));
        }
    }
}
