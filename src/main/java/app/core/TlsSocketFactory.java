/*
 * Wraps an SSLSocketFactory so that every socket it creates passes through enableTls before being
 * returned, while the cipher suite queries go straight to the delegate. getSocketFactory builds
 * one shared instance lazily under the class lock.
 */
package app.core;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The platform's socket factory with only TLS 1.2 and 1.3 enabled on every socket it makes.
 */
public class TlsSocketFactory extends SSLSocketFactory {

    public static final String[] PROTOCOLS = {"TLSv1.2", "TLSv1.3"};
    public static TlsSocketFactory instance;

    public final SSLSocketFactory delegate;

    public TlsSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * SSLContext.init with three nulls uses the default key managers, trust managers and random
     * source. If the context cannot be made, the platform default factory is wrapped instead, so a
     * factory is always returned.
     */
    public static synchronized SSLSocketFactory getSocketFactory() {
        if (instance == null) {
            SSLSocketFactory base;
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, null, null);
                base = context.getSocketFactory();
            } catch (GeneralSecurityException e) {
                AppLogger.log(e.getMessage(), e);
                base = (SSLSocketFactory) SSLSocketFactory.getDefault();
            }
            instance = new TlsSocketFactory(base);
        }
        return instance;
    }

    /**
     * Enables those listed protocols that the socket supports, in PROTOCOLS order. Example: a
     * socket supporting TLSv1, TLSv1.1 and TLSv1.2 ends up with only TLSv1.2. If it supports
     * neither, its enabled set is left as it was, and sockets that are not SSL are returned
     * untouched.
     */
    public Socket enableTls(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket ssl = (SSLSocket) socket;
            java.util.List<String> supported = java.util.Arrays.asList(ssl.getSupportedProtocols());
            java.util.List<String> enabled = new java.util.ArrayList<>();
            for (String protocol : PROTOCOLS) {
                if (supported.contains(protocol)) {
                    enabled.add(protocol);
                }
            }
            if (!enabled.isEmpty()) {
                ssl.setEnabledProtocols(enabled.toArray(new String[0]));
            }
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTls(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls(delegate.createSocket(address, port, localAddress, localPort));
    }
}
