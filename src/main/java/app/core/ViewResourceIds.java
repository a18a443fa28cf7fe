/*
 * Holds four integer identifiers, one per field name, as public compile-time constants.
 */
package app.core;

public final class ViewResourceIds {
  public  static final int tabId = 2131362678;

  public static final int footerId = 2131362870;

  public static final int fabId = 2131362679;

  public static final int toolbarId = 2131362871;
}
