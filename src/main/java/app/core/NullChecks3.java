/*
 * Null checks that report where the null was found. requireNonNull throws NullPointerException
 * with the index in the message, and the array forms check elements from the start in order,
 * stopping at the first null.
 */
package app.core;

public final class NullChecks3 {

    public static Object requireNonNull(Object obj, int i) {
        if (obj == null)
            throw new NullPointerException("at index " + i);
        return obj;
    }

    /**
     * len may be smaller than the array to check only a prefix; a larger len throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Object[] requireAllNonNull(Object[] obj, int len) {
        for(int i = 0; i < len; i++) {
            requireNonNull(obj[i], i);
        }
        return obj;
    }

    public static Object[] requireAllNonNull(Object... obj) {
        return requireAllNonNull(obj, obj.length);
    }

    public static <T> T[] copyOf(T[] obj, int len) {
        return java.util.Arrays.copyOf(obj, len);
    }
}
