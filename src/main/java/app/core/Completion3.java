/*
 * Single-method callback that passes the request url along with the outcome fields, so one
 * implementation can serve several requests.
 */
package app.core;

import java.util.List;
import java.util.Map;

/**
 * Receives the outcome of a network request: the status code, the error if any, the body and the
 * response headers.
 */
public interface Completion3 {
    void onResponse(String url, int statusCode, Throwable error, byte[] body, Map<String, List<String>> headers);
}
