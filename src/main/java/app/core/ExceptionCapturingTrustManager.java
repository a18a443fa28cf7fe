/*
 * Wraps an X509TrustManager so that certificate checks never throw CertificateException. The
 * failure is stored instead, for a caller to inspect after the check through hasException or
 * takeException.
 */
package app.core;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class ExceptionCapturingTrustManager implements X509TrustManager {
    public final X509TrustManager delegate;
    /**
     * Holds only the most recent failure, since each failed check overwrites it.
     */
    public CertificateException lastException;

    /** Returns the captured exception, if any, and clears it. */
    public CertificateException takeException() {
        CertificateException exception = this.lastException;
        this.lastException = null;
        return exception;
    }

    public ExceptionCapturingTrustManager(X509TrustManager x509TrustManager) {
        // A null delegate is replaced with DefaultTrustManager's instance.
        if (x509TrustManager == null) {
            x509TrustManager = DefaultTrustManager.getInstance();
        }
        this.delegate = x509TrustManager;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509CertificateArr, String str) {
        try {
            this.delegate.checkClientTrusted(x509CertificateArr, str);
        } catch (CertificateException e) {
            // Swallowed here, so the check returns normally. Other exception types from the
            // delegate still propagate.
            this.lastException = e;
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509CertificateArr, String str) {
        try {
            this.delegate.checkServerTrusted(x509CertificateArr, str);
        } catch (CertificateException e) {
            this.lastException = e;
        }
    }

    /**
     * Only reads the stored failure; use takeException to clear it.
     */
    public boolean hasException() {
        return this.lastException != null;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return this.delegate.getAcceptedIssuers();
    }
}
