/*
 * Holds one int constant, resourceId, assigned once in a static initializer.
 */
package app.core;

public final class ResourceIds {
    public static final int resourceId;

    static {
        resourceId = 2131623936;
    }
}
