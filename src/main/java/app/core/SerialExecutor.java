/*
 * Runs commands one at a time, in submission order, on a delegate Executor. execute queues each
 * command in a SerialTask and starts the queue only when nothing is active. When a SerialTask
 * ends, even by throwing, it calls scheduleNext, which hands the next queued task to the delegate.
 */
package app.core;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public class SerialExecutor implements Executor {

    private static class SerialTask implements Runnable
    {
        private final SerialExecutor executor;

        private final Runnable task;

        SerialTask(SerialExecutor executor, Runnable task)
        {
            this.executor = executor;
            this.task = task;
        }

        @Override
        public void run() {
            try
            {
                task.run();
            }
            finally
            {
                // In finally so that a failing command cannot stall the queue.
                executor.scheduleNext();
            }
        }
    }

    private final ArrayDeque<SerialTask> tasks;

    private final Executor delegate;

    private final Object lock;

    private volatile Runnable active;

    public SerialExecutor(Executor delegate)
    {
        this.delegate = delegate;
        this.tasks = new ArrayDeque<>();
        this.lock = new Object();
    }

    public boolean hasPendingTasks()
    {
        synchronized (lock)
        {
            return !tasks.isEmpty();
        }
    }

    @Override
    public void execute(Runnable command) {
        synchronized (lock) {
            tasks.add(new SerialTask( this,command));
            if (active == null) {
                scheduleNext();
            }
        }
    }

    public void scheduleNext()
    {
        synchronized (lock)
        {
            // poll removes the task, so hasPendingTasks excludes the running one; an empty queue
            // leaves active null, which lets the next execute restart the chain.
            active=tasks.poll();
            if(active!=null)
            {
                delegate.execute(active);
            }
        }
    }
}
