/*
 * Holds a single integer resource identifier as a compile-time constant.
 */
package app.core;

public final class ResourceIds6 {
  public static final int resourceId = 2131034120;
}
