/*
 * Single-method source of whether the non-null origin option is enabled.
 */
package app.core;

public interface NonNullOriginSource {
    boolean isNonNullOriginEnabled();
}
