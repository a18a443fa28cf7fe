/*
 * Holds a single public static ThreadUtils2 reference that any code may read or replace.
 */
package app.core;

public final class SharedState {

   public static ThreadUtils2 state;
}
