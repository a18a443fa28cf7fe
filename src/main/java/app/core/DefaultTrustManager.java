/*
 * Looks up the platform's default X509 trust manager over the system's default trust store, and
 * turns any lookup failure into an unchecked exception.
 */
package app.core;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class DefaultTrustManager {

    /** The platform's default X509 trust manager, from the default TrustManagerFactory. */
    public static X509TrustManager getInstance() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore makes the factory fall back to the default trust store.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
            // Reached when no returned manager handles X509, so callers get an
            // IllegalStateException rather than null.
            throw new IllegalStateException("No X509TrustManager");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
