/*
 * Declares an empty subclass of BaseExtension that adds no members.
 */
package app.core;

public class CompatBase extends BaseExtension {
}
