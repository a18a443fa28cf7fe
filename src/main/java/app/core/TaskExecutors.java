/*
 * Holds DIRECT, an Executor that runs each task at once on the calling thread.
 */
package app.core;

import java.util.concurrent.Executor;

public final class TaskExecutors {
    public static final Executor DIRECT = Runnable::run;

    private TaskExecutors() {
    }
}
