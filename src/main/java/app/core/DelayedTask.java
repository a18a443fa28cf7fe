/*
 * Base for runnable tasks that carry a timeout and a parent Counter; the no-argument constructor
 * uses zero and NoOpListener.INSTANCE.
 */
package app.core;

public abstract class DelayedTask implements Runnable {

  public long mTimeout;
  public Counter mParent;

  public DelayedTask() {
    this(0, NoOpListener.INSTANCE);
  }

  public DelayedTask(long timeout, Counter parent) {
    mTimeout = timeout;
    mParent = parent;
  }

}
