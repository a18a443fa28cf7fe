/*
 * Adapts a TaskHandler into a Runnable whose run hands the held handler to the static
 * TaskHandler.process.
 */
package app.core;

public final class DispatchRunnable2 implements Runnable {

    public final TaskHandler target;

    public DispatchRunnable2(TaskHandler target) {
        this.target = target;
    }

    public static Runnable wrap(TaskHandler target) {
        return new DispatchRunnable2(target);
    }

    @Override
    public void run() {
        TaskHandler.process(target);
    }
}
