/*
 * A single-method interface whose implementations return the identifier as a String.
 */
package app.core;

/**
 * Source of the identifier of this installation of the app.
 */
public interface InstallationIdProvider {
    String getInstallationId();
}
