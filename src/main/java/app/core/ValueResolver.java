/*
 * Callback interface mapping a field name to a value of any type.
 */
package app.core;

public interface ValueResolver {
    Object resolve(String fieldName);
}
