/*
 * Base for one-way conversions from A to B that subclasses implement in doForward, with null
 * handling chosen per instance; both convert and the deprecated Function.apply route through
 * convertNullSafe.
 */
package app.core;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;

/** Converts values of type {@code A} to values of type {@code B}. */
public abstract class Converter<A, B> implements Function<A, B> {
  /**
   * When true, null inputs never reach doForward.
   */
  public final boolean handleNullAutomatically;

  /** Creates a converter that handles null automatically. */
  public Converter() {
    this(true);
  }

  public Converter(boolean handleNullAutomatically) {
    this.handleNullAutomatically = handleNullAutomatically;
  }

  /**
   * Returns a representation of {@code a} as an instance of type {@code B}.
   *
   * @param a the instance of type {@code A} to convert
   * @return the converted instance
   */
  public abstract B doForward(A a);

  /**
   * Returns the converted value of {@code a}. When null is handled automatically, a null
   * {@code a} is returned as is.
   *
   * @param a the instance of type {@code A} to convert, may be null
   * @return the converted instance, may be null
   */
  public final B convert(A a) {
    return convertNullSafe(a);
  }

  public B convertNullSafe(A a) {
    if (handleNullAutomatically) {
      // A null input returns null at once; a non-null input whose doForward result is null throws
      // NullPointerException from checkNotNull.
      return a == null ? null : Preconditions.checkNotNull(doForward(a));
    } else {
      // Here null is passed straight to doForward, which must cope with it, and a null result is
      // returned unchecked.
      return doForward(a);
    }
  }

  /**
   * Returns the converted value of {@code a}.
   *
   * @return the converted value of {@code a}
   */
  @Deprecated
  @Override
  public final B apply(A a) {
    return convert(a);
  }
}
