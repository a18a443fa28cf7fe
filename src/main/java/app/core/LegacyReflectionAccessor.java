/*
 * An ObjectAccessor that opens a field, method or constructor by calling setAccessible(true)
 * directly.
 */
package app.core;

import java.lang.reflect.AccessibleObject;

final class LegacyReflectionAccessor extends ObjectAccessor {
    @Override
    public void makeAccessible(AccessibleObject element) {
        element.setAccessible(true);
    }
}
