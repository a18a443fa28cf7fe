package app.core;

/**
 * A filter can check a text value, a byte buffer, or a code with its value.
 */
public interface Filter {
  boolean accepts(String value);

  boolean acceptsBuffer(ByteData data);

  boolean acceptsCode(int code, String value);

  interface Factory {
    Filter create(HttpRequest request, WebSocketListener listener);
  }
}
