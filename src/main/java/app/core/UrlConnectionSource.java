/*
 * Streams the body of a RequestSpec over HttpURLConnection. open builds the request with headers,
 * Range, Accept-Encoding and body, follows redirects by hand when cross-protocol redirects are
 * allowed, rejects non-2xx replies and filtered content types, and works out how many bytes
 * remain. read then discards any prefix the server sent because it ignored the Range, and returns
 * data capped at the expected length. close ends the stream, disconnects and reports the end of
 * the transfer. The fields carry per-request state between these calls, so open must precede read
 * and close; SKIP_BUFFER is one scratch array shared by all instances.
 */
package app.core;

import android.net.Uri;
import android.text.TextUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class UrlConnectionSource extends TransferSourceBase implements HttpFetcher {
    /**
     * When true, openConnection turns off the connection's own redirect handling and follows
     * redirects itself, and handleRedirect lets them move between http and https.
     */
    public final boolean allowCrossProtocolRedirects;
    /**
     * Bytes handed to callers by readInternal since the last open; prefix bytes discarded by
     * skipInternal are not counted here.
     */
    public long bytesRead;
    /**
     * Expected body length set by open, or -1 when unknown; it is never decremented, and the
     * unread count is this minus bytesRead.
     */
    public long bytesRemaining;
    /**
     * How many prefix bytes skipInternal has discarded so far; reset to 0 by open.
     */
    public long bytesSkipped;
    /**
     * How many leading bytes must be discarded before real data, which is dataSpec.position when a
     * 200 reply ignored the Range, else 0.
     */
    public long bytesToRead;
    /**
     * Optional filter on the response Content-Type; null accepts every type, and a false result
     * makes open close the connection and throw ContentTypeRejectedException.
     */
    public Condition<String> contentTypePredicate;
    public final int defaultConnectTimeout;
    public final int defaultReadTimeout;
    /**
     * Starts empty; its headers override requestProperties but are overridden by the per-request
     * headers in makeConnection.
     */
    public final HttpFetcher.HeaderSet defaultRequestProperties;
    public RequestSpec dataSpec;
    /**
     * The current connection, or null when none is held; getUri and getResponseHeaders read it,
     * and closeConnection clears it.
     */
    public HttpURLConnection connection;
    public InputStream inputStream;
    /**
     * True only between a successful open and the next close, so close reports transferEnded once
     * per started transfer.
     */
    public boolean opened;
    public int responseCode;
    /**
     * May be null; makeConnection checks before copying it, and its headers have the lowest
     * priority.
     */
    public final HttpFetcher.HeaderSet requestProperties;
    public final String userAgent;
    /**
     * Matches a whole Content-Range value such as bytes 100-199/1000, capturing the first byte,
     * last byte and total; a value with an unknown total does not match.
     */
    public static final Pattern CONTENT_RANGE_PATTERN = Pattern.compile("^bytes (\\d+)-(\\d+)/(\\d+)$");
    /**
     * skipInternal takes the array with getAndSet(null), so two threads never share it, and puts
     * it back when done; a new 4096-byte array is made when it is missing.
     */
    public static final AtomicReference<byte[]> SKIP_BUFFER = new AtomicReference<>();

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    public UrlConnectionSource(String userAgent, int connectTimeout, int readTimeout, boolean allowCrossProtocolRedirects, HttpFetcher.HeaderSet headerSet) {
        super(true);
        this.userAgent = Checks.checkNotEmpty(userAgent);
        this.defaultRequestProperties = new HttpFetcher.HeaderSet();
        this.defaultConnectTimeout = connectTimeout;
        this.defaultReadTimeout = readTimeout;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
        this.requestProperties = headerSet;
    }

    /**
     * Works out the body length from Content-Length and Content-Range, returning -1 when neither
     * gives a usable value. Example: Content-Range bytes 100-199/1000 gives 199 - 100 + 1 = 100;
     * with no Content-Length that 100 is returned, with Content-Length 100 it agrees, and with
     * Content-Length 120 a warning is logged and the larger value, 120, is kept.
     */
    public static long getContentLength(HttpURLConnection httpURLConnection) {
        long contentLength;
        String headerField = httpURLConnection.getHeaderField("Content-Length");
        if (TextUtils.isEmpty(headerField)) {
            contentLength = -1;
        } else {
            try {
                contentLength = Long.parseLong(headerField);
            } catch (NumberFormatException unused) {
                // A malformed Content-Length is logged and treated as unknown instead of failing
                // the request.
                StringBuilder sb = new StringBuilder(String.valueOf(headerField).length() + 28);
                sb.append("Unexpected Content-Length [");
                sb.append(headerField);
                sb.append("]");
                AppLog.logError("DefaultHttpDataSource", sb.toString());
                contentLength = -1;
            }
        }
        String headerField2 = httpURLConnection.getHeaderField("Content-Range");
        if (!TextUtils.isEmpty(headerField2)) {
            Matcher matcher = CONTENT_RANGE_PATTERN.matcher(headerField2);
            if (matcher.find()) {
                try {
                    long rangeLength = (Long.parseLong(matcher.group(2)) - Long.parseLong(matcher.group(1))) + 1;
                    if (contentLength < 0) {
                        contentLength = rangeLength;
                    } else if (contentLength != rangeLength) {
                        StringBuilder sb2 = new StringBuilder(String.valueOf(headerField).length() + 26 + String.valueOf(headerField2).length());
                        sb2.append("Inconsistent headers [");
                        sb2.append(headerField);
                        sb2.append("] [");
                        sb2.append(headerField2);
                        sb2.append("]");
                        AppLog.logWarning("DefaultHttpDataSource", sb2.toString());
                        contentLength = Math.max(contentLength, rangeLength);
                    }
                } catch (NumberFormatException unused2) {
                    // Numbers too large for a long land here; the error is logged and the
                    // Content-Length result stands.
                    StringBuilder sb3 = new StringBuilder(String.valueOf(headerField2).length() + 27);
                    sb3.append("Unexpected Content-Range [");
                    sb3.append(headerField2);
                    sb3.append("]");
                    AppLog.logError("DefaultHttpDataSource", sb3.toString());
                }
            }
        }
        return contentLength;
    }

    /**
     * Resolves Location against the current URL, so a relative value such as /next works, and
     * accepts only http or https targets. A missing Location, another scheme or a malformed URL
     * throws, passed through rethrow because the method declares no checked exceptions.
     */
    public static URL handleRedirect(URL url, String location) {
        try {
            if (location == null) {
                throw new ProtocolException("Null location redirect");
            }
            URL url2 = new URL(url, location);
            String protocol = url2.getProtocol();
            if (!("https".equals(protocol) || "http".equals(protocol))) {
                String value = String.valueOf(protocol);
                throw new ProtocolException(value.length() != 0 ? "Unsupported protocol redirect: ".concat(value) : new String("Unsupported protocol redirect: "));
            }
            return url2;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Only a Content-Encoding of gzip, in any letter case, counts; open then wraps the stream in
     * GZIPInputStream.
     */
    public static boolean isCompressed(HttpURLConnection httpURLConnection) {
        return "gzip".equalsIgnoreCase(httpURLConnection.getHeaderField("Content-Encoding"));
    }

    // On API 19 and 20, ends the okhttp stream through reflection while data is still pending.
    public static void maybeTerminateInputStream(HttpURLConnection httpURLConnection, long remaining) {
        int sdkInt = PlatformUtil.SDK_INT;
        if (sdkInt == 19 || sdkInt == 20) {
            try {
                InputStream inputStream = httpURLConnection.getInputStream();
                // Nothing is done when little is left: with unknown length, when one read already
                // reports end of stream; with known length, when 2048 bytes or fewer remain.
                if (remaining == -1) {
                    if (inputStream.read() == -1) {
                        return;
                    }
                } else if (remaining <= 2048) {
                    return;
                }
                // Only these two stream classes are handled; unexpectedEndOfInput is declared on
                // their superclass and made accessible before the call.
                String className = inputStream.getClass().getName();
                if ("com.android.okhttp.internal.http.HttpTransport$ChunkedInputStream".equals(className)
                        || "com.android.okhttp.internal.http.HttpTransport$FixedLengthInputStream".equals(className)) {
                    Method method = inputStream.getClass().getSuperclass().getDeclaredMethod("unexpectedEndOfInput");
                    method.setAccessible(true);
                    method.invoke(inputStream);
                }
            } catch (Exception unused) {
            }
        }
    }

    /**
     * Discards the first bytesToRead bytes of the body, for a 200 reply that ignored the Range.
     * Example: position 1000 answered with 200 gives bytesToRead 1000, so one read of min(1000,
     * 4096) = 1000 bytes can finish it. Skipped bytes go to bytesSkipped and bytesTransferred but
     * not bytesRead; an early end of stream throws EOFException and an interrupted thread throws
     * InterruptedIOException.
     */
    public final void skipInternal() throws IOException {
        // Once the prefix is gone this returns at once, so later read calls pay nothing.
        if (this.bytesSkipped != this.bytesToRead) {
            byte[] buffer = SKIP_BUFFER.getAndSet(null);
            if (buffer == null) {
                buffer = new byte[4096];
            }
            while (true) {
                long skipped = this.bytesSkipped;
                long target = this.bytesToRead;
                if (skipped == target) {
                    break;
                }
                int read = this.inputStream.read(buffer, 0, (int) Math.min(target - skipped, (long) buffer.length));
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException();
                } else if (read != -1) {
                    this.bytesSkipped += (long) read;
                    bytesTransferred(read);
                } else {
                    throw new EOFException();
                }
            }
            // The buffer goes back only on normal completion; after an exception the next caller
            // allocates a fresh one.
            SKIP_BUFFER.set(buffer);
        }
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        // Empty before open and after close, because closeConnection sets connection to null.
        return this.connection == null ? Collections.emptyMap() : this.connection.getHeaderFields();
    }

    @Override
    public void close() throws HttpFetcher.TransportException {
        try {
            if (this.inputStream != null) {
                // Runs before the stream is closed so the workaround can see how many bytes were
                // left unread.
                maybeTerminateInputStream(this.connection, getBytesRemaining());
                try {
                    this.inputStream.close();
                } catch (IOException e) {
                    throw new HttpFetcher.TransportException(e, this.dataSpec, 3);
                }
            }
        } finally {
            this.inputStream = null;
            closeConnection();
            if (this.opened) {
                this.opened = false;
                transferEnded();
            }
        }
    }

    /**
     * Overridable hook for opening the raw connection; the cast throws ClassCastException for a
     * URL whose connection is not an HttpURLConnection.
     */
    public HttpURLConnection createConnection(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }

    /**
     * Configures and connects one request without reading the response. Header priority, lowest
     * first, is requestProperties, defaultRequestProperties, then the per-request headers, since
     * each later putAll replaces equal keys; Range, User-Agent and Accept-Encoding are set
     * afterwards and override any of them.
     */
    public final HttpURLConnection makeConnection(URL url, int httpMethod, byte[] body, long position, long length, boolean allowGzip, boolean followRedirects, Map<String, String> headers) throws IOException {
        HttpURLConnection createConnection = createConnection(url);
        createConnection.setConnectTimeout(this.defaultConnectTimeout);
        createConnection.setReadTimeout(this.defaultReadTimeout);
        Map hashMap = new HashMap();
        if (this.requestProperties != null) {
            hashMap.putAll(this.requestProperties.getHeaders());
        }
        hashMap.putAll(this.defaultRequestProperties.getHeaders());
        hashMap.putAll(headers);
        for (Map.Entry entry : (Set<Map.Entry>) hashMap.entrySet()) {
            createConnection.setRequestProperty((String) entry.getKey(), (String) entry.getValue());
        }
        String encoding;
        // Range is added only for a partial request. Example: position 100 with length 50 gives
        // bytes=100-149; position 100 with length -1 gives the open-ended bytes=100-.
        if (position != 0 || length != -1) {
            StringBuilder stringBuilder = new StringBuilder(27);
            stringBuilder.append("bytes=");
            stringBuilder.append(position);
            stringBuilder.append("-");
            String range = stringBuilder.toString();
            if (length != -1) {
                String valueOf = String.valueOf(range);
                stringBuilder = new StringBuilder(valueOf.length() + 20);
                stringBuilder.append(valueOf);
                stringBuilder.append((position + length) - 1);
                range = stringBuilder.toString();
            }
            createConnection.setRequestProperty("Range", range);
        }
        createConnection.setRequestProperty("User-Agent", this.userAgent);
        // Without gzip the request asks for identity, so the server is told not to compress the
        // body.
        if (allowGzip) {
            encoding = "gzip";
        } else {
            encoding = "identity";
        }
        createConnection.setRequestProperty("Accept-Encoding", encoding);
        // false when openConnection follows redirects itself.
        createConnection.setInstanceFollowRedirects(followRedirects);
        createConnection.setDoOutput(body != null);
        createConnection.setRequestMethod(RequestSpec.httpMethodName(httpMethod));
        // Fixed-length streaming sends exactly body.length bytes without buffering them, and the
        // earlier setDoOutput makes the output stream available after connect.
        if (body != null) {
            createConnection.setFixedLengthStreamingMode(body.length);
            createConnection.connect();
            OutputStream outputStream = createConnection.getOutputStream();
            outputStream.write(body);
            outputStream.close();
        } else {
            createConnection.connect();
        }
        return createConnection;
    }

    /**
     * Without cross-protocol redirects, one connection is made and HttpURLConnection follows
     * redirects itself. Otherwise redirects are followed by hand: methods 1 and 3 keep method and
     * body on 300-303, 307 and 308; method 2 becomes method 1 with no body on 300-303; any other
     * code, including 307 or 308 for method 2, ends the loop and returns that connection.
     */
    public final HttpURLConnection openConnection(RequestSpec dataSpec) throws IOException {
        URL url = new URL(dataSpec.uri.toString());
        int httpMethod = dataSpec.httpMethod;
        byte[] body = dataSpec.httpBody;
        long position = dataSpec.position;
        long length = dataSpec.length;
        boolean allowGzip = dataSpec.isFlagSet(1);
        if (!this.allowCrossProtocolRedirects) {
            return makeConnection(url, httpMethod, body, position, length, allowGzip, true, dataSpec.httpRequestHeaders);
        }
        int redirectCount = 0;
        while (true) {
            int nextCount = redirectCount + 1;
            // redirectCount counts redirects followed so far; the check runs before each new
            // connection, so 21 requests can be sent, and a redirect reply to the 21st throws with
            // the count 22.
            if (redirectCount > 20) {
                throw new NoRouteToHostException(new StringBuilder(31).append("Too many redirects: ").append(nextCount).toString());
            }
            HttpURLConnection makeConnection = makeConnection(url, httpMethod, body, position, length, allowGzip, false, dataSpec.httpRequestHeaders);
            int code = makeConnection.getResponseCode();
            String headerField = makeConnection.getHeaderField("Location");
            if ((httpMethod == 1 || httpMethod == 3)
                    && (code == 300 || code == 301 || code == 302 || code == 303 || code == 307 || code == 308)) {
                // Each redirecting connection is disconnected before the next one is made.
                makeConnection.disconnect();
                url = handleRedirect(url, headerField);
            } else if (httpMethod == 2 && (code == 300 || code == 301 || code == 302 || code == 303)) {
                makeConnection.disconnect();
                url = handleRedirect(url, headerField);
                body = null;
                httpMethod = 1;
            } else {
                return makeConnection;
            }
            redirectCount = nextCount;
        }
    }

    @Override
    public long open(RequestSpec dataSpec) {
        try {
            this.dataSpec = dataSpec;
            this.bytesRead = 0;
            this.bytesSkipped = 0;
            transferInitializing(dataSpec);
            HttpURLConnection httpURLConnection;
            try {
                // connection is set before anything else can fail, so the later error paths can
                // release it through closeConnection.
                httpURLConnection = this.connection = openConnection(dataSpec);
            } catch (IOException e) {
                throw new HttpFetcher.TransportException("Unable to connect", e, dataSpec, 1);
            }
            String responseMessage;
            try {
                this.responseCode = httpURLConnection.getResponseCode();
                responseMessage = this.connection.getResponseMessage();
            } catch (IOException e) {
                closeConnection();
                throw new HttpFetcher.TransportException("Unable to connect", e, dataSpec, 1);
            }
            int responseCode = this.responseCode;
            // Any code outside 200-299 fails; the headers and error body are read before
            // closeConnection sets connection to null, so they can be attached to
            // ResponseCodeException.
            if (responseCode < 200 || responseCode > 299) {
                Map<String, List<String>> headerFields = this.connection.getHeaderFields();
                InputStream errorStream = this.connection.getErrorStream();
                byte[] errorBody;
                try {
                    errorBody = errorStream != null ? PlatformUtil.toByteArray(errorStream) : PlatformUtil.EMPTY_BYTE_ARRAY;
                } catch (IOException e) {
                    throw new HttpFetcher.TransportException("Error reading non-2xx response body", e, dataSpec, 1);
                }
                closeConnection();
                IOException exception = new HttpFetcher.ResponseCodeException(this.responseCode, responseMessage, headerFields, dataSpec, errorBody);
                // A 416 (range not satisfiable) reply is marked with a SourceException cause.
                if (this.responseCode == 416) {
                    exception.initCause(new SourceException(0));
                }
                throw exception;
            }
            String contentType = this.connection.getContentType();
            if (this.contentTypePredicate == null || this.contentTypePredicate.apply(contentType)) {
                // A 200 reply to a request with nonzero position carries the whole body, so the
                // first position bytes must be skipped; a 206 reply already starts at position.
                // Example: position 500 with 200 gives bytesToRead 500, with 206 gives 0.
                long skip = (this.responseCode == 200 && dataSpec.position != 0) ? dataSpec.position : 0;
                this.bytesToRead = skip;
                boolean isCompressed = isCompressed(this.connection);
                // For gzip the header lengths count compressed bytes, so only the requested length
                // is used, which may be -1.
                if (isCompressed) {
                    this.bytesRemaining = dataSpec.length;
                } else if (dataSpec.length != -1) {
                    this.bytesRemaining = dataSpec.length;
                } else {
                    long contentLength = getContentLength(this.connection);
                    // The header length includes the skipped prefix, so it is subtracted. Example:
                    // Content-Length 1500 with a 500-byte skip leaves 1000; an unknown length
                    // stays -1.
                    this.bytesRemaining = contentLength != -1 ? contentLength - this.bytesToRead : -1;
                }
                try {
                    this.inputStream = this.connection.getInputStream();
                    if (isCompressed) {
                        this.inputStream = new GZIPInputStream(this.inputStream);
                    }
                } catch (IOException e) {
                    closeConnection();
                    throw new HttpFetcher.TransportException(e, dataSpec, 1);
                }
                // Set only after the stream is ready, so close reports transferEnded only for a
                // transfer that actually started.
                this.opened = true;
                transferStarted(dataSpec);
                return this.bytesRemaining;
            }
            closeConnection();
            throw new HttpFetcher.ContentTypeRejectedException(contentType, dataSpec);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @Override
    public Uri getUri() {
        // Gives the URL of the connection held, which is the final target after any redirects;
        // null when no connection is held.
        return this.connection == null ? null : Uri.parse(this.connection.getURL().toString());
    }

    /**
     * Reads at most the bytes still expected and returns -1 once bytesRemaining is reached.
     * Example: bytesRemaining 1000, bytesRead 900 and readLength 4096 read at most 100 bytes. If
     * the stream ends before a known length is reached it throws EOFException; with unknown
     * length, end of stream just returns -1.
     */
    public final int readInternal(byte[] buffer, int offset, int readLength) throws IOException {
        // A zero-length request returns 0 without touching the stream.
        if (readLength == 0) {
            return 0;
        }
        if (this.bytesRemaining != -1) {
            long remaining = this.bytesRemaining - this.bytesRead;
            if (remaining == 0) {
                return -1;
            }
            readLength = (int) Math.min((long) readLength, remaining);
        }
        int read = this.inputStream.read(buffer, offset, readLength);
        if (read == -1) {
            if (this.bytesRemaining != -1) {
                throw new EOFException();
            }
            return -1;
        }
        this.bytesRead += (long) read;
        bytesTransferred(read);
        return read;
    }

    /**
     * -1 stays -1; otherwise the bytes still expected, e.g. 1000 - 400 = 600.
     */
    public final long getBytesRemaining() {
        return this.bytesRemaining == -1 ? this.bytesRemaining : this.bytesRemaining - this.bytesRead;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws HttpFetcher.TransportException {
        try {
            skipInternal();
            return readInternal(buffer, offset, readLength);
        } catch (IOException e) {
            throw new HttpFetcher.TransportException(e, this.dataSpec, 2);
        }
    }

    /**
     * Disconnect errors are only logged and connection is cleared regardless; a null connection is
     * a no-op, so close and the error paths in open may each call this.
     */
    public final void closeConnection() {
        if (this.connection != null) {
            try {
                this.connection.disconnect();
            } catch (Exception e) {
                AppLog.logException("DefaultHttpDataSource", "Unexpected error while disconnecting", e);
            }
            this.connection = null;
        }
    }
}
