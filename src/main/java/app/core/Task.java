/*
 * Abstract named unit of work with a repeatable flag and a scheduled time. Subclasses supply the
 * next delay. A task may be bound to only one TaskQueue.
 */
package app.core;

import kotlin.jvm.internal.DefaultConstructorMarker;
import okhttp3.internal.concurrent.TaskQueue;

public abstract class Task {
    public final boolean repeatable;
    public long scheduledTime;
    public TaskQueue queue;
    public final String name;

    public abstract long nextDelay();

    public Task(String name, boolean repeatable) {
        Preconditions2.checkNotNull(name, "name");
        this.name=name;
       this.repeatable= repeatable;
        // -1 is the starting value before any time is set.
        this.scheduledTime = -1;

    }

    /**
     * Default-argument form: bit 2 of mask forces repeatable to true, and the marker is ignored.
     */
    public Task(String name, boolean repeatable, int mask, DefaultConstructorMarker marker) {
        this(name, (mask & 2) != 0 ? true : repeatable);
    }


    public final boolean isRepeatable() {
        return this.repeatable;
    }

    public final void setScheduledTime(long j) {
        this.scheduledTime = j;
    }

    public final long getScheduledTime() {
        return this.scheduledTime;
    }

    public final String getName() {
        return this.name;
    }

    public final TaskQueue getQueue() {
        return this.queue;
    }

    @Override
    public String toString() {
        return this.name;
    }

    public final void setQueue(TaskQueue taskQueue) {
        Preconditions2.checkNotNull(taskQueue, "queue");
        if (this.queue != taskQueue) {
            // obj is non-null exactly when no queue is set yet. Setting the same queue again does
            // nothing, while a different queue throws IllegalStateException.
            Object obj = this.queue == null ? 1 : null;
            if (obj != null) {
                this.queue = taskQueue;
            } else {
                throw new IllegalStateException("task is in multiple queues".toString());
            }
        }
    }
}
