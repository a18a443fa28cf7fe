/*
 * Immutable wrapper holding a single boolean, fixed at construction.
 */
package app.core;

public class BooleanHolder {

    public final boolean value;

    public BooleanHolder(boolean value) {
        this.value = value;
    }
}
