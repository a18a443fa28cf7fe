/*
 * Adapts an OnCompleteListener to TaskCallback: when a task completes, the listener call is handed
 * to the stored executor instead of running inside onComplete, so that executor decides where the
 * listener runs.
 */
package app.core;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

final class CompleteListenerRunner<TResult> implements TaskCallback<TResult> {
    private final Executor executor;
    private final OnCompleteListener<TResult> listener;

    CompleteListenerRunner(Executor executor, OnCompleteListener<TResult> listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public void onComplete(final Task<TResult> task) {
        executor.execute(() -> listener.onComplete(task));
    }
}
