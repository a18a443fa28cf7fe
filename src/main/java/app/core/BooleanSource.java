/*
 * Supplies one boolean value each time it is asked.
 */
package app.core;

public interface BooleanSource {
   boolean get();
}
