/*
 * Adapts an existing SSLSocketFactory so that each socket it creates is returned inside an
 * SslSocketWrapper that also holds this factory. Cipher-suite queries go straight to the wrapped
 * factory, and each createSocket overload passes its arguments through unchanged before wrapping
 * the result.
 */
package app.core;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A SSLSocketFactory that delegates calls and wraps every created SSLSocket in a
 * {@link SslSocketWrapper}.
 */
public final class DelegatingSslSocketFactory extends SSLSocketFactory
{

    public final SSLSocketFactory delegate;

    public DelegatingSslSocketFactory(SSLSocketFactory delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public final String[] getDefaultCipherSuites()
    {
        return this.delegate.getDefaultCipherSuites();
    }

    @Override
    public final String[] getSupportedCipherSuites()
    {
        return this.delegate.getSupportedCipherSuites();
    }

    @Override
    public final Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
    {
        // Layers TLS over the existing socket s; the delegate's result is cast to SSLSocket, so a
        // non-SSL socket from the delegate throws ClassCastException.
        return new SslSocketWrapper(this, (SSLSocket) this.delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public final Socket createSocket(String host, int port) throws IOException
    {
        return new SslSocketWrapper(this, (SSLSocket) this.delegate.createSocket(host, port));
    }

    @Override
    public final Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
    {
        return new SslSocketWrapper(this, (SSLSocket) this.delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public final Socket createSocket(InetAddress host, int port) throws IOException
    {
        return new SslSocketWrapper(this, (SSLSocket) this.delegate.createSocket(host, port));
    }

    @Override
    public final Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException
    {
        return new SslSocketWrapper(this, (SSLSocket) this.delegate.createSocket(
            address, port, localAddress, localPort));
    }

    @Override
    public final Socket createSocket() throws IOException
    {
        // Returns an unconnected socket, still wrapped, so callers receive the wrapper even before
        // connecting.
        return new SslSocketWrapper(this, (SSLSocket) this.delegate.createSocket());
    }
}
