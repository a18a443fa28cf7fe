/*
 * Contract for accepting text, binary, or code-plus-text values, with a factory that builds one
 * filter per request and listener.
 */
package app.core;

import okhttp3.Request;
import okio.ByteString;

public interface Filter {
  boolean accepts(String value);

  boolean acceptsBuffer(ByteString data);

  boolean acceptsCode(int code, String value);

  interface Factory {
    Filter create(Request request, WebSocketListener listener);
  }
}
