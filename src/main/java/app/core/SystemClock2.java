package app.core;

/**
 * A Clock that reads the system wall time in milliseconds.
 */
public class SystemClock2 implements Clock {
  public SystemClock2() {
    super();
  }

  @Override
  public long currentMillis() {
    return System.currentTimeMillis();
  }
}
