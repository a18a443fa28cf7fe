/*
 * Runnable wrapper that sets the running thread's Android priority, then runs the task.
 */
package app.core;

public final class PriorityRunnable implements Runnable {
    public final Runnable task;
    public final int priority;

    public PriorityRunnable(Runnable task, int priority) {
        this.task = task;
        this.priority = priority;
    }

    @Override
    public final void run() {
        // Applies to the calling thread and is not reset afterwards, so a pooled thread keeps this
        // priority for later work.
        android.os.Process.setThreadPriority(this.priority);
        this.task.run();
    }
}
