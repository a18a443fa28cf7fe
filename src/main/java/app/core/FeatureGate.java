/*
 * Four boolean checks reporting whether a feature is available, enabled, active or ready.
 */
package app.core;

// Boolean checks describing whether a feature applies to this device.
public interface FeatureGate {

     boolean isAvailable();

     boolean isEnabled();

     boolean isActive();

     boolean isReady();
}
