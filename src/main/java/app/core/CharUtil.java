/*
 * Static character helpers: a whitespace test that also accepts Unicode space characters, a radix
 * range check, and digit parsing through Character.digit.
 */
package app.core;

import kotlin.ranges.IntRange;

public class CharUtil {
    public static final boolean isWhitespaceOrSpace(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    public final static int checkRadix(int v) {
        // Accepts radixes 2 through 36 inclusive; for example 1 or 37 throws, and the valid range
        // is written into the message.
        if (!(2 <= v && 36 >= v)) {
            throw new java.lang.IllegalArgumentException("radix " + v + " was not in valid range " + new IntRange(2, 36));
        }
        return v;
    }

    public static final int digitValue(char digit, int radix) {
        // Character.digit returns -1 when the character is not a valid digit in this radix.
        return Character.digit(digit, radix);
    }
}
