/*
 * Formats the first line of an HTTP/1.1 request from its method and URL, choosing between the full
 * URL and the path-plus-query form by whether the request travels in plain text through an HTTP
 * proxy.
 */
package app.core;

import java.net.Proxy;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * Builds the request line ("METHOD target HTTP/1.1") sent for a request.
 */
public final class RequestLineBuilder {
    public static final RequestLineBuilder INSTANCE = new RequestLineBuilder();

    public final String buildRequestLine(Request request, Proxy.Type proxyType) {
        StringBuilder builder = new StringBuilder();
        builder.append(request.method());
        builder.append(' ');
        RequestLineBuilder instance = RequestLineBuilder.INSTANCE;
        boolean absoluteForm = instance.requiresProxyAbsoluteForm(request, proxyType);
        HttpUrl url = request.url();
        if (absoluteForm) {
            builder.append(url);
        } else {
            builder.append(instance.buildUrl(url));
        }
        return builder.append(" HTTP/1.1").toString();
    }

    // Encoded path, followed by the query string when there is one.
    public final String buildUrl(HttpUrl url) {
        // Example: a URL with path /a and query b=1 gives "/a?b=1"; with no query only "/a" is
        // returned.
        String path = url.encodedPath();
        String query = url.encodedQuery();
        return query != null ? path + "?" + query : path;
    }

    // Plain (non-HTTPS) requests through an HTTP proxy send the full URL.
    public final boolean requiresProxyAbsoluteForm(Request request, Proxy.Type proxyType) {
        // HTTPS requests and other proxy types, including DIRECT and SOCKS, use the path form.
        return !request.isHttps() && proxyType == Proxy.Type.HTTP;
    }
}
