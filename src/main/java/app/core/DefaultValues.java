/*
 * Static helpers: the processor count, read once when the class loads, and a system property
 * lookup.
 */
package app.core;

public final class DefaultValues {
    /**
     * Captured at class initialisation and never refreshed afterwards.
     */
    public static final int AVAILABLE_PROCESSORS = Runtime.getRuntime().availableProcessors();

    public static final int getAvailableProcessors() {
        return AVAILABLE_PROCESSORS;
    }

    public static final String getSystemProperty(String str) {
        try {
            // Returns null if access is denied as well as when the property is absent.
            return System.getProperty(str);
        } catch (SecurityException unused) {
            return null;
        }
    }
}
