/*
 * notNull and checkNotNull behave the same: both throw a NullPointerException with no message on
 * null and otherwise return the argument for inline use. notEmpty throws IllegalArgumentException
 * for null or zero length, and a blank string such as " " passes.
 */
package app.core;

public final class Checks {

    public static <T> T notNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    public static void notEmpty(String string) {
        if (string == null || string.length() == 0) {
            throw new IllegalArgumentException("String must not be empty");
        }
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
