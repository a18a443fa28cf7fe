/*
 * A Runnable that delivers a finished Task's result to the success listener kept by a
 * ListenerHolder.
 */
package app.core;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

final class ListenerDispatch implements Runnable {
    private final ListenerHolder holder;
    private final Task task;

    ListenerDispatch(ListenerHolder holder, Task task) {
        this.holder = holder;
        this.task = task;
    }

    @Override
    public void run() {
        // Reading and calling the listener under the holder's lock means a listener cleared under
        // that lock is either called fully or not at all; null means none is set.
        synchronized (ListenerHolder.getLock(holder)) {
            OnSuccessListener listener = ListenerHolder.getListener(holder);
            if (listener != null) {
                listener.onSuccess(task.getResult());
            }
        }
    }
}
