/*
 * Receives a callback at each stage of an OkHttp call: start, end and failure, proxy selection,
 * DNS lookup, connecting and the TLS handshake, connection acquire and release, request and
 * response headers and bodies, and cache outcomes. Every callback here only hands its reference
 * arguments to Preconditions2.checkNotNull and does nothing else, so a subclass overrides just the
 * events it wants and inherits harmless no-ops for the rest. DEFAULT is such a subclass with no
 * overrides. EventListenerFactory lets each Call get its own listener, so per-call state such as
 * timings need not be shared.
 */
package app.core;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.Handshake;
import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

public abstract class CallEventListener {
    /**
     * Shared listener with no overrides, so every event it receives runs only the base argument
     * checks.
     */
    public static final CallEventListener DEFAULT;

    static {
        new EventListenerCompanion(null);
        DEFAULT = new CallEventListener() {
        };
    }

    /**
     * Called once per Call to produce the listener for that call; it may return a new instance or
     * a shared one such as DEFAULT.
     */
    public interface EventListenerFactory {
        CallEventListener create(Call call);
    }

    public static final class EventListenerCompanion {
        public EventListenerCompanion() {
        }

        /**
         * The marker argument is ignored and may be null; this only delegates to the no-argument
         * constructor.
         */
        public EventListenerCompanion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    /**
     * Subclasses that override callbacks may call super or not; the base bodies add nothing beyond
     * the argument checks.
     */
    public void callStart(Call call) {
        Preconditions2.checkNotNull(call, "call");
    }

    public void callEnd(Call call) {
        Preconditions2.checkNotNull(call, "call");
    }

    public void callFailed(Call call, IOException ioe) {
        Preconditions2.checkNotNull(call, "call");
        Preconditions2.checkNotNull(ioe, "");
    }

    public void proxySelectStart(Call call, HttpUrl url) {
        Preconditions2.checkNotNull(call, "call");
        Preconditions2.checkNotNull(url, "url");
    }

    /**
     * The proxies list is the outcome of selection for this url and comes in the same call as its
     * proxySelectStart.
     */
    public void proxySelectEnd(Call call, HttpUrl url, List<Proxy> proxies) {
        Preconditions2.checkNotNull(call, "call");
        Preconditions2.checkNotNull(url, "url");
        Preconditions2.checkNotNull(proxies, "proxies");
    }

    public void dnsStart(Call call, String domainName) {
        Preconditions2.checkNotNull(call, "call");
        Preconditions2.checkNotNull(domainName, "domainName");
    }

    /**
     * inetAddressList holds the addresses resolved for domainName, reported after the matching
     * dnsStart.
     */
    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        Preconditions2.checkNotNull(call, "call");
        Preconditions2.checkNotNull(domainName, "domainName");
        Preconditions2.checkNotNull(inetAddressList, "inetAddressList");
    }

    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        Preconditions2.checkNotNull(call, "call");
        Preconditions2.checkNotNull(inetSocketAddress, "inetSocketAddress");
        Preconditions2.checkNotNull(proxy, "proxy");
    }

    public void secureConnectStart(Call call) {
        Preconditions2.checkNotNull(call, "call");
    }

    public void secureConnectEnd(Call call, Handshake handshake) {
        // Only the call is checked, so the base accepts a null handshake.
        Preconditions2.checkNotNull(call, "call");
    }

    /**
     * protocol is not passed to the checks, so a null protocol reaches overrides unchanged.
     */
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        Preconditions2.checkNotNull(call, "call");
        Preconditions2.checkNotNull(inetSocketAddress, "inetSocketAddress");
        Preconditions2.checkNotNull(proxy, "proxy");
    }

    /**
     * As in connectEnd, protocol is left unchecked while the exception is checked.
     */
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
        Preconditions2.checkNotNull(call, "call");
        Preconditions2.checkNotNull(inetSocketAddress, "inetSocketAddress");
        Preconditions2.checkNotNull(proxy, "proxy");
        Preconditions2.checkNotNull(ioe, "");
    }

    public void connectionAcquired(Call call, Connection connection) {
        Preconditions2.checkNotNull(call, "call");
        Preconditions2.checkNotNull(connection, "connection");
    }

    public void connectionReleased(Call call, Connection connection) {
        Preconditions2.checkNotNull(call, "call");
        Preconditions2.checkNotNull(connection, "connection");
    }

    public void requestHeadersStart(Call call) {
        Preconditions2.checkNotNull(call, "call");
    }

    public void requestHeadersEnd(Call call, Request request) {
        Preconditions2.checkNotNull(call, "call");
        Preconditions2.checkNotNull(request, "request");
    }

    public void requestBodyStart(Call call) {
        Preconditions2.checkNotNull(call, "call");
    }

    /**
     * byteCount is a primitive long and so needs no null check.
     */
    public void requestBodyEnd(Call call, long byteCount) {
        Preconditions2.checkNotNull(call, "call");
    }

    public void requestFailed(Call call, IOException ioe) {
        Preconditions2.checkNotNull(call, "call");
        Preconditions2.checkNotNull(ioe, "");
    }

    public void responseHeadersStart(Call call) {
        Preconditions2.checkNotNull(call, "call");
    }

    public void responseHeadersEnd(Call call, Response response) {
        Preconditions2.checkNotNull(call, "call");
        Preconditions2.checkNotNull(response, "response");
    }

    public void responseBodyStart(Call call) {
        Preconditions2.checkNotNull(call, "call");
    }

    /**
     * byteCount is a primitive long and so needs no null check.
     */
    public void responseBodyEnd(Call call, long byteCount) {
        Preconditions2.checkNotNull(call, "call");
    }

    public void responseFailed(Call call, IOException ioe) {
        Preconditions2.checkNotNull(call, "call");
        Preconditions2.checkNotNull(ioe, "");
    }

    /**
     * A cache hit means the response comes from the cache, not from the network.
     */
    public void cacheHit(Call call, Response response) {
        Preconditions2.checkNotNull(call, "call");
        Preconditions2.checkNotNull(response, "response");
    }

    public void responseReceived(Call call, Response response) {
        Preconditions2.checkNotNull(call, "call");
        Preconditions2.checkNotNull(response, "response");
    }

    public void cacheMiss(Call call) {
        Preconditions2.checkNotNull(call, "call");
    }

    /**
     * cachedResponse is the cached copy used in a conditional request, so it is checked like any
     * other response.
     */
    public void cacheConditionalHit(Call call, Response cachedResponse) {
        Preconditions2.checkNotNull(call, "call");
        Preconditions2.checkNotNull(cachedResponse, "cachedResponse");
    }
}
