/*
 * Defines an HTTP-backed DataSource together with its failure types and a factory base. Every
 * exception here extends TransportException, an IOException, and ResponseCodeException also keeps
 * the status code and response headers. A RequestBase subclass supplies buildFrom, and
 * createDataSource hands it the factory's HeaderSet, whose getHeaders returns a cached read-only
 * snapshot.
 */
package app.core;

import com.google.android.exoplayer2.upstream.DataSpec;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface HttpFetcher extends DataSource {

    public static final class InvalidContentTypeException extends TransportException {
        public InvalidContentTypeException(String contentType, DataSpec dataSpec) {
            // String.valueOf never yields an empty string for null or a non-empty contentType, so
            // null gives "Invalid content type: null"; only an empty type reaches the bare-prefix
            // branch.
            super(String.valueOf(contentType).length() != 0 ? "Invalid content type: ".concat(String.valueOf(contentType)) : new String("Invalid content type: "), dataSpec, 1);
        }
    }

    public static final class ResponseCodeException extends TransportException {
        public final Map<String, List<String>> responseHeaders;
        public final int statusCode;

        public ResponseCodeException(int responseCode, String responseMessage, Map<String, List<String>> headerFields, DataSpec dataSpec, byte[] responseBody) {
            super(new StringBuilder(26).append("Response code: ").append(responseCode).toString(), dataSpec, 1);
            this.statusCode = responseCode;
            this.responseHeaders = headerFields;
        }
    }

    public static class TransportException extends IOException {
        public TransportException(IOException cause, DataSpec dataSpec, int type) {
            super(cause);
        }

        public TransportException(String message, IOException cause, DataSpec dataSpec, int type) {
            super(message, cause);
        }

        public TransportException(String message, DataSpec dataSpec, int type) {
            super(message);
        }
    }

    public static final class HeaderSet {
        public Map<String, String> cachedHeaders;
        public final Map<String, String> headers = new HashMap<>();

        /**
         * Synchronized so concurrent callers share a single snapshot; after the first call, later
         * edits to headers are not seen unless cachedHeaders is set back to null.
         */
        public synchronized Map<String, String> getHeaders() {
            if (this.cachedHeaders == null) {
                this.cachedHeaders = Collections.unmodifiableMap(new HashMap<>(this.headers));
            }
            return this.cachedHeaders;
        }
    }

    public static abstract class RequestBase implements Request2 {
        public final HeaderSet headerBuilder = new HeaderSet();

        @Override
        public final HttpFetcher createDataSource() {
            return buildFrom(this.headerBuilder);
        }

        public abstract HttpFetcher buildFrom(HeaderSet headerSet);
    }

    public interface Request2 extends DataSource.Factory {
        /**
         * Narrows the factory's return type so callers get an HttpFetcher without a cast.
         */
        @Override
        HttpFetcher createDataSource();
    }
}
