/*
 * Reports whether GA app ID handling is supported and whether it is enabled.
 */
package app.core;

public interface GaAppIdFeature {
    boolean isSupported();

    boolean isGaAppIdEnabled();
}
