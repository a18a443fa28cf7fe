/*
 * Clock that reports wall-clock time as milliseconds since the Unix epoch, read from
 * System.currentTimeMillis.
 */
package app.core;

import com.google.android.datatransport.runtime.time.Clock;

public class SystemClock2 implements Clock {
  public SystemClock2() {
    super();
  }

  @Override
  public long getTime() {
    return System.currentTimeMillis();
  }
}
