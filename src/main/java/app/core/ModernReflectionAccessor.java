/*
 * Makes reflective members accessible, rethrowing any runtime refusal as an IllegalStateException
 * that names the member.
 */
package app.core;

import java.lang.reflect.AccessibleObject;

final class ModernReflectionAccessor extends ObjectAccessor {
    @Override
    public void makeAccessible(AccessibleObject element) {
        try {
            element.setAccessible(true);
        } catch (RuntimeException e) {
            throw new IllegalStateException("Cannot make " + element + " accessible", e);
        }
    }
}
