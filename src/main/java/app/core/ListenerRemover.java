/*
 * Completion listener that drops one TaskCompletionSource from a ListenerRegistry3's listener
 * collection once a task finishes.
 */
package app.core;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class ListenerRemover implements OnCompleteListener {
    public final ListenerRegistry3 registry;
    public final TaskCompletionSource listener;

    public ListenerRemover(ListenerRegistry3 registry, TaskCompletionSource listener) {
        this.registry = registry;
        this.listener = listener;
    }

    @Override
    public final void onComplete(Task event) {
        // Removal happens on success, failure or cancellation alike, because the task's outcome is
        // never read.
        ListenerRegistry3.getListeners(registry).remove(listener);
    }
}
