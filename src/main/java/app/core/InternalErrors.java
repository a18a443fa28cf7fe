/*
 * Holds a helper that always throws; its static block compiles a delimiter pattern when the class
 * loads and keeps no reference to it.
 */
package app.core;

import java.util.regex.Pattern;

public class InternalErrors {
    private static final String COMP_DELIMS = "[-_./;:]";

    static {
        Pattern.compile(COMP_DELIMS);
    }

    public static final void throwInternalError() {
        throw new RuntimeException("Internal error: this code path should never get executed");
    }
}
