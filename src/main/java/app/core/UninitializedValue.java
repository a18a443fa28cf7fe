/*
 * A single shared instance with no state, so it only has meaning when compared by identity.
 */
package app.core;

public final class UninitializedValue {
    public static final UninitializedValue UNINITIALIZED_VALUE = new UninitializedValue();
}
