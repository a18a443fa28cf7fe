package app.core;

/** Tracks the time since {@link #mark()}; expires after the given timeout or when never marked. */
public final class SessionTimer {

  public final Clock3 clock;

  public long startTime;

  public SessionTimer(Clock3 clock) {
    Checks.notNull(clock);
    this.clock = clock;
  }

  public final void mark() {
    startTime = clock.now();
  }

  public final boolean isExpired(long timeoutMs) {
    // Zero means never marked or reset, so such timers count as expired.
    if (startTime == 0) {
      return true;
    }
    long elapsed = clock.now() - startTime;
    // Exactly the timeout elapsed already counts as expired.
    return elapsed >= timeoutMs;
  }

  public final void reset() {
    startTime = 0;
  }
}
