/*
 * Chooses once, at class load, a reflection accessor suited to the running Java version and
 * exposes it as a shared instance whose subclasses make members accessible.
 */
package app.core;

import java.lang.reflect.AccessibleObject;

/**
 * Provides access to class members via reflection.
 */
public abstract class ObjectAccessor {
    /**
     * Accessor instance, chosen by the major Java version.
     */
    public static final ObjectAccessor instance;

    static {
        // Versions below 9, such as Java 8, get LegacyReflectionAccessor, while 9 and later, such
        // as 11, get ModernReflectionAccessor.
        instance = com.google.gson.internal.JavaVersion.getMajorJavaVersion() < 9 ?
                new LegacyReflectionAccessor() : new ModernReflectionAccessor();
    }

    /**
     * @return The accessor instance.
     */
    public static ObjectAccessor getInstance() {
        return instance;
    }

    /**
     * Makes the element accessible.
     *
     * @param element Class element.
     */
    public abstract void makeAccessible(AccessibleObject element);


}
