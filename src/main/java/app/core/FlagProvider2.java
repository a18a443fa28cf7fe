/*
 * Single-method contract reporting whether some feature is switched on.
 */
package app.core;

public interface FlagProvider2 {
    public boolean isEnabled();
}
