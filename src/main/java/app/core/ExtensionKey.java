/*
 * Map key that pairs an object, compared by identity, with an integer number.
 */
package app.core;

public final class ExtensionKey {
    private final Object object;
    private final int number;

    public ExtensionKey(Object object, int number) {
        this.object = object;
        this.number = number;
    }

    @Override
    public int hashCode() {
        // Mixes the identity hash with the number: identity hash 10 and number 3 give 655353, and
        // larger values wrap in int arithmetic.
        return System.identityHashCode(object) * 65535 + number;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ExtensionKey)) {
            return false;
        }
        ExtensionKey other = (ExtensionKey) obj;
        // Uses identity, not equals(), on the object, so two equal but distinct objects give
        // distinct keys.
        return object == other.object && number == other.number;
    }
}
