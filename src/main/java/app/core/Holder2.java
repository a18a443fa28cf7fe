/*
 * Serializable mutable box for one value, printed through String.valueOf.
 */
package app.core;

import java.io.Serializable;

public final class Holder2<T> implements Serializable {
    public T value;

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
