/*
 * Holds a single-element array of resource ids and a zero constant.
 */
package app.core;

public final class ResourceIds2 {
  public static final int NONE = 0;
  public static final int[] RESOURCE_IDS = { 2130969209 };
}
