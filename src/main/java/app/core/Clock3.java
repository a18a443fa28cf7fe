/*
 * Time source interface; now returns currentTimeMillis unless an implementation overrides it.
 */
package app.core;

public interface Clock3 {
    long nanoTime();

    long elapsedRealtime();

    long currentTimeMillis();

    default long now() {
        return currentTimeMillis();
    }
}
