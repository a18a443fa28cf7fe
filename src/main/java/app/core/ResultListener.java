/*
 * Looks up a Callback2 by name.
 */
package app.core;

public interface ResultListener {
    Callback2 getListener(String name);
}
