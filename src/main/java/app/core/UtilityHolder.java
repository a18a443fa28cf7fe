/*
 * Declares an empty final class with no declared members or behaviour.
 */
package app.core;

public final class UtilityHolder {
}
