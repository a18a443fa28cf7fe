package app.core;

/**
 * A suppressor that discards suppressed throwables.
 */
public final class ThrowableSuppressor extends SuppressionHandler {
  /**
   * Deliberately does nothing, so suppressed throwables are dropped.
   */
  @Override
  public final void addSuppressed(Throwable causeToReportTo, Throwable suppressed) {}
}
