/*
 * Runs the cancel listener on the given executor only when the completed task was canceled;
 * success or failure does nothing.
 */
package app.core;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

final class CanceledListenerRunner<TResult> implements TaskCallback<TResult> {
    private final Executor executor;
    private final OnCanceledListener listener;

    CanceledListenerRunner(Executor executor, OnCanceledListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public void onComplete(Task<TResult> task) {
        if (task.isCanceled()) {
            executor.execute(listener::onCanceled);
        }
    }
}
