/*
 * Keeps suppressed exceptions for any Throwable in the separate suppressions table rather than on
 * the throwable itself. addSuppressed checks the pair and appends to the collection that
 * suppressions returns for t.
 */
package app.core;

import java.util.Objects;

/**
 * Records suppressed exceptions for an arbitrary {@link Throwable}.
 */
public final class ThrowableSuppressor2 extends SuppressionHandler {

  public final SuppressedExceptionCache suppressions = new SuppressedExceptionCache();

  @Override
  public final void addSuppressed(Throwable t, Throwable suppressedException) {
    // The self check runs before the null check, so if both arguments are null the result is
    // IllegalArgumentException, not NullPointerException.
    if (suppressedException == t) {
      throw new IllegalArgumentException("Self suppression is not allowed.", suppressedException);
    }
    Objects.requireNonNull(suppressedException, "The suppressed exception cannot be null.");
    suppressions.getSuppressed(t, true).add(suppressedException);
  }

}
