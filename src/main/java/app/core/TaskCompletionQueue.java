/*
 * Queues completion callbacks and runs them against a task one at a time. enqueue creates the
 * queue on first use, under the lock; drain claims the running flag so only one caller drains at a
 * time, then polls and invokes callbacks outside the lock until the queue is empty.
 */
package app.core;

import com.google.android.gms.tasks.Task;

import java.util.ArrayDeque;
import java.util.Queue;

import javax.annotation.concurrent.GuardedBy;

public final class TaskCompletionQueue<TResult> {

    @GuardedBy("mLock")
    public Queue<TaskCallback<TResult>> pendingCallbacks;

    @GuardedBy("mLock")
    public boolean running;

    public final Object lock;

    public TaskCompletionQueue() {
        super();
        this.lock = new Object();
    }

    public final void drain(Task<TResult> task) {
        synchronized (this.lock) {
            // Returns at once when nothing was ever enqueued or another thread is already
            // draining; that thread also runs any callbacks added before it finds the queue empty.
            if (this.pendingCallbacks == null || this.running) {
                return;
            }
            this.running = true;
        }
        while (true) {
            TaskCallback<TResult> callback;
            synchronized (this.lock) {
                callback = this.pendingCallbacks.poll();
                if (callback == null) {
                    this.running = false;
                    return;
                }
            }
            // Invoked without the lock held, so a callback can enqueue more work without blocking.
            callback.onComplete(task);
        }
    }

    public final void enqueue(TaskCallback<TResult> callback) {
        synchronized (this.lock) {
            if (this.pendingCallbacks == null) {
                this.pendingCallbacks = new ArrayDeque<TaskCallback<TResult>>();
            }
            this.pendingCallbacks.add(callback);
        }
    }
}
