package app.core;

/** {@link Runnable} that hands the task and the timeout back to {@link ScheduledTask}. */
public final class TaskRunnable implements Runnable {

  public final ScheduledTask task;
  public final long timeout;

  public TaskRunnable(ScheduledTask task, long timeout) {
    this.task = task;
    this.timeout = timeout;
  }

  @Override
  public final void run() {
    ScheduledTask.process(task, timeout);
  }
}
