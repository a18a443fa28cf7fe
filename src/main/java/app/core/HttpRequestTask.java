/*
 * Runs one HTTP request. It opens a connection through the client, reads the status code, the
 * header fields and the whole response body, then disconnects. The outcome is posted to the
 * callback on the client's delivery handler. Success, an IOException and any other throwable each
 * lead to a single posted result, and the last case is also rethrown.
 */
package app.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public final class HttpRequestTask implements Runnable {
    public final ResponseCallback callback;
    public final HttpClient2 client;
    public final String tag;
    public final URL url;

    public HttpRequestTask(HttpClient2 client, String tag, URL url, byte[] body, Map headers, ResponseCallback callback, byte[] extra) {
        this.client = client;
        Preconditions3.checkNotEmpty(tag);
        Preconditions3.checkNotNull(url);
        Preconditions3.checkNotNull(callback);
        this.url = url;
        this.callback = callback;
        this.tag = tag;
    }

    // Hands the result to the callback on the client's handler.
    public final void deliverResult(int responseCode, Exception exception, byte[] body, Map<String, List<String>> headers) {
        // The callback runs when the handler processes the posted lambda, not inside run.
        client.delivery.getHandler().post(() -> callback.onResponse(tag, responseCode, exception, body, headers));
    }

    @Override
    public final void run() {
        client.checkOnWorkerThread();
        // Stays 0, and headers stay null, if openConnection or getResponseCode throws; the
        // callback then receives those values.
        int responseCode = 0;
        HttpURLConnection connection = null;
        Map<String, List<String>> headers = null;
        byte[] body;
        try {
            connection = client.openConnection(url);
            responseCode = connection.getResponseCode();
            headers = connection.getHeaderFields();
            InputStream in = null;
            try {
                // getInputStream throws IOException for error statuses, so a 404 reaches the
                // IOException branch with responseCode 404, the headers and a null body.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in = connection.getInputStream();
                byte[] buffer = new byte[1024];
                int read;
                // read returns -1 at end of stream; until then the body is copied in chunks of up
                // to 1024 bytes.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                body = out.toByteArray();
            } finally {
                // The stream is closed even when reading fails, before the outer catch
                // disconnects.
                if (in != null) {
                    in.close();
                }
            }
        } catch (IOException e) {
            if (connection != null) {
                connection.disconnect();
            }
            deliverResult(responseCode, e, null, headers);
            return;
        } catch (Throwable t) {
            if (connection != null) {
                connection.disconnect();
            }
            deliverResult(responseCode, null, null, headers);
            throw t;
        }
        // Reached only after a full read; disconnecting before delivery releases the connection
        // before the callback is queued.
        connection.disconnect();
        deliverResult(responseCode, null, body, headers);
    }
}
