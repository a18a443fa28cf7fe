/*
 * Lazily computes and caches a string form of an input value. toString runs compute only once,
 * under double-checked locking, stores the result and then drops the input.
 */
package app.core;

public abstract class TypeAdapter {
    /**
     * This marker is compared by reference, so no computed string is mistaken for it, even one
     * with equal content.
     */
    public static final String NOT_COMPUTED = new String();

    public Object input;
    public volatile String cachedValue = NOT_COMPUTED;

    public TypeAdapter(Object input) {
        this.input = input;
    }

    public abstract String compute(Object input);

    @Override
    public String toString() {
        String stringValue = cachedValue;
        if (stringValue == NOT_COMPUTED) {
            synchronized (this) {
                stringValue = cachedValue;
                if (stringValue == NOT_COMPUTED) {
                    // If compute throws, nothing is cached and input is kept, so the next toString
                    // tries again. A null result is cached and never recomputed.
                    stringValue = cachedValue = compute(input);
                    // drop the reference to input once the value is computed.
                    input = null;
                }
            }
        }
        return stringValue;
    }
}
