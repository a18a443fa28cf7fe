/*
 * A non-instantiable class: the private constructor and absence of members leave nothing to call.
 */
package app.core;

public final class MapOptions {
    private MapOptions() {
    }
}
