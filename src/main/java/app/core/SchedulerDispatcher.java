/*
 * Dispatcher backed by one CoroutineScheduler, built from the pool sizes, keep-alive time and name
 * given to the constructor. Both dispatch methods hand work to that scheduler, and when the
 * scheduler rejects it, they pass the work to FallbackExecutor instead.
 */
package app.core;

import java.util.concurrent.RejectedExecutionException;

import kotlinx.coroutines.scheduling.CoroutineScheduler;

public class SchedulerDispatcher extends ClosableResource {
    public final long idleWorkerKeepAliveNs;
    public final int maxPoolSize;
    public final int corePoolSize;
    public final String schedulerName;
    public CoroutineScheduler scheduler;

    public SchedulerDispatcher(int i, int i2, long j, String str) {
        this.corePoolSize = i;
        this.maxPoolSize = i2;
        this.idleWorkerKeepAliveNs = j;
        this.schedulerName = str;
        // Created last, so the scheduler is built from fields that are already set.
        this.scheduler = createScheduler();
    }

    public SchedulerDispatcher(int i, int i2, String str) {
        this(i, i2, SchedulerDefaults.IDLE_WORKER_KEEP_ALIVE_NS, str);
    }

    // $FF: synthetic method
    public SchedulerDispatcher(int i, int i2, String str, int i3, Marker marker) {
        // Default-argument bridge: bits 0, 1 and 2 of i3 choose the default core size, the default
        // max size and the name "DefaultDispatcher"; e.g. i3 = 4 keeps the given sizes and uses
        // the default name.
        this((i3 & 1) != 0 ? SchedulerDefaults.CORE_POOL_SIZE : i, (i3 & 2) != 0 ? SchedulerDefaults.MAX_POOL_SIZE : i2, (i3 & 4) != 0 ? "DefaultDispatcher" : str);
    }

    public final CoroutineScheduler createScheduler() {
        return new CoroutineScheduler(this.corePoolSize, this.maxPoolSize, this.idleWorkerKeepAliveNs, this.schedulerName);
    }

    public final void dispatchToScheduler(Runnable runnable, TaskProperties taskProperties, boolean tailDispatch) {
        try {
            this.scheduler.dispatch(runnable, taskProperties, tailDispatch);
        } catch (RejectedExecutionException rejectedExecutionException) {
            // Rejected work is wrapped as a scheduler task, keeping its task properties, and
            // queued on the fallback executor.
            FallbackExecutor.INSTANCE.enqueue(this.scheduler.createTask(runnable, taskProperties));
        }
    }

    @Override
    public void dispatch(NodeContainer nodeContainer, Runnable runnable) {
        try {
            // Mask 6 fills in default task properties and tail-dispatch flag; the context is only
            // used if the scheduler rejects the runnable.
            CoroutineScheduler.dispatch$default(this.scheduler, runnable, null, false, 6, null);
        } catch (RejectedExecutionException rejectedExecutionException) {
            FallbackExecutor.INSTANCE.dispatch(nodeContainer, runnable);
        }
    }
}
