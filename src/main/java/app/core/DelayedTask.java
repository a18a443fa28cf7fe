package app.core;

public abstract class DelayedTask implements Runnable {

  public long mTimeout;
  public TaskScheduler mParent;

  public DelayedTask() {
    // Default: zero timeout and a no-op parent.
    this(0, NoOpListener.INSTANCE);
  }

  public DelayedTask(long timeout, TaskScheduler parent) {
    mTimeout = timeout;
    mParent = parent;
  }

}
