/*
 * Static-only assertion helper that cannot be instantiated.
 */
package app.core;

/**
 * Checks the conditions that the sensor callbacks rely on.
 */
public final class SensorChecks {

    private SensorChecks() {
    }

    /**
     * Throws an AssertionError when the condition does not hold.
     */
    public static void check(boolean condition) {
        // Throws even when JVM assertions are disabled, because the check is a plain if and not an
        // assert statement.
        if (!condition) {
            throw new AssertionError("Expected condition to be true");
        }
    }
}
