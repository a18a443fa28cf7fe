/*
 * Single-method callback that is handed a Registrable with any type argument.
 */
package app.core;

public interface ResultCallback3 {
    void onResult(Registrable<?> registrable);
}
