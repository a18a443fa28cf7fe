/*
 * Runs an engine.io transport over a WebSocket. doOpen collects headers, lets listeners edit them
 * through a "requestHeaders" event, then opens the socket for buildUri() through a factory.
 * WebSocketListener receives socket callbacks and queues each one on EventLoop as a runnable, so
 * the transport's onOpen, onData, onClose and onError run on the loop. write encodes and sends
 * packets, and once the whole batch is sent, DrainWaiter schedules DrainRunnable to make the
 * transport writable again and emit "drain". The socket field is set in doOpen and cleared in
 * doClose.
 */
package app.core;

import io.socket.engineio.client.Transport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

public class WebSocketTransport extends Transport {
  public static final Logger logger = Logger.getLogger(PollingTransport.class.getName());

  public Filter socket;

  public WebSocketTransport(Options opts) {
    super(opts);
    name = "websocket";
  }

  @Override
  public void doOpen() {
    // The case-insensitive order merges names differing only in case, so a listener putting
    // "cookie" replaces the value of an existing "Cookie" entry.
    Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER); 
    if (extraHeaders != null) {
      headers.putAll(extraHeaders);
    }
    // Emitted before the request is built so listeners can change the map; every value of each
    // header is then added to the request.
    emit("requestHeaders", headers);

    Filter.Factory factory = webSocketFactory;
    if (factory == null) {
      factory = new HttpClient();
    }
    HttpRequest.HttpRequestBuilder builder = new HttpRequest.HttpRequestBuilder().url(buildUri());
    for (Map.Entry<String, List<String>> header : headers.entrySet()) {
      for (String value : header.getValue()) {
        builder.addHeader(header.getKey(), value);
      }
    }
    // The socket kept here is the one write and doClose use.
    socket = factory.create(builder.build(), new WebSocketListener(this, this));
  }

  public String buildUri() {
    Map<String, String> query = this.query;
    if (query == null) {
      query = new HashMap<>();
    }
    String schema = secure ? "wss" : "ws";
    // The port is appended only when positive and not the scheme default: wss on 443 gives no
    // port, while wss on 8080 gives ":8080".
    String port = this.port > 0 && (("wss".equals(schema) && this.port != 443)
        || ("ws".equals(schema) && this.port != 80)) ? ":" + this.port : "";
    if (timestampRequests) {
      // This writes into this.query itself when it is non-null, so the timestamp entry stays in
      // the transport's query map and is replaced on each call.
      query.put(timestampParam, TimestampGenerator.next());
    }
    String _query = QueryEncoder.encode(query);
    if (_query.length() > 0) {
      _query = "?" + _query;
    }

    boolean ipv6 = hostname.contains(":");
    return schema + "://" + (ipv6 ? "[" + hostname + "]" : hostname) + port + path + _query;
  }

  @Override
  public void write(NamedValue[] packets) {
    // Stays false until DrainRunnable restores it after the whole batch is sent.
    writable = false;
    Runnable done = new DrainWaiter(this, this);

    // A one-element array lets the callback decrement a shared count: with three packets, drain
    // runs after the third callback. With zero packets, or after the break below, the count never
    // reaches zero and no drain follows.
    final int[] total = new int[] { packets.length };

    for (NamedValue packet : packets) {
      if (ReadyState.OPENING != this.readyState && ReadyState.OPEN != this.readyState) {
        break;
      }
      final WebSocketTransport self = this;
      PacketSender.encode(packet, new PacketSender.Callback() {
        @Override
        public void call(Object data) {
          try {
            // Strings go out as text frames and byte arrays as binary; any other type is not sent
            // but still counts toward the total.
            if (data instanceof String) {
              getSocket(self).accepts((String) data);
            } else if (data instanceof byte[]) {
              getSocket(self).acceptsBuffer(ByteData.of((byte[]) data));
            }
          } catch (IllegalStateException ex) {
            getLogger().fine("websocket closed before we could write");
          }

          if (--total[0] == 0) {
            done.run();
          }
        }
      });
    }
  }

  @Override
  public void doClose() {
    if (socket != null) {
      // 1000 is the WebSocket normal-closure code; clearing the field makes a repeated doClose do
      // nothing.
      socket.acceptsCode(1000, ""); 
      socket = null;
    }
  }
  /**
   * Each callback is reposted to EventLoop instead of touching the transport on the socket's
   * thread.
   */
  public static class WebSocketListener extends SocketCallbacks {
    public final WebSocketTransport transport;

    public WebSocketListener(
        WebSocketTransport socket, WebSocketTransport transport) {
      this.transport = transport;
    }

    public static class ResponseHeadersRunnable implements Runnable {
      public final WebSocketListener listener;
      public final Map headers;

      public ResponseHeadersRunnable(WebSocketListener listener, Map headers) {
        this.listener = listener;
        this.headers = headers;
      }

      @Override
      public void run() {
        listener.transport.emit("responseHeaders", headers);
        // Response headers are emitted before onOpen, so listeners see them before the transport
        // reports open.
        onOpenDrain(listener.transport);
      }
    }
    public static class CloseRunnable implements Runnable {
      public final WebSocketListener listener;

      public CloseRunnable(WebSocketListener listener) {
        this.listener = listener;
      }

      @Override
      public void run() {
        closeSocket(listener.transport);
      }
    }
    public static class ErrorRunnable implements Runnable {
      public final WebSocketListener listener;
      public final Throwable exception;

      public ErrorRunnable(WebSocketListener listener, Throwable exception) {
        this.listener = listener;
        this.exception = exception;
      }

      @Override
      public void run() {
        onSocketError(listener.transport, "websocket error", (Exception) exception);
      }
    }
    public static class TextMessageRunnable implements Runnable {
      public final WebSocketListener listener;
      public final String text;

      public TextMessageRunnable(WebSocketListener listener, String text) {
        this.listener = listener;
        this.text = text;
      }

      @Override
      public void run() {
        sendText(listener.transport, text);
      }
    }
    public static class BinaryMessageRunnable implements Runnable {
      public final WebSocketListener listener;
      public final ByteData data;

      public BinaryMessageRunnable(WebSocketListener listener, ByteData data) {
        this.listener = listener;
        this.data = data;
      }

      @Override
      public void run() {
        sendBinary(listener.transport, data.toBytes());
      }
    }

    @Override
    public void onMessage(Filter webSocket, HttpResponse responses) {
      Map<String, List<String>> input = responses.headers().toMap();
      EventLoop.execute(new ResponseHeadersRunnable(this, input));
    }

    @Override
    public void onClosing(Filter webSocket, int code, String reason) {
      EventLoop.execute(new CloseRunnable(this));
    }

    @Override
    public void onFailure(Filter webSocket, Throwable t, HttpResponse response) {
      // Throwables that are not Exceptions are dropped, which keeps the cast in ErrorRunnable from
      // failing.
      if (!(t instanceof Exception)) {
        return;
      }
      EventLoop.execute(new ErrorRunnable(this, t));
    }

    @Override
    public void onTextMessage(Filter webSocket, String text) {
      // Null messages are ignored and nothing is queued.
      if (text == null) {
        return;
      }
      EventLoop.execute(new TextMessageRunnable(this, text));
    }

    @Override
    public void onBinaryMessage(Filter webSocket, ByteData byteString) {
      if (byteString == null) {
        return;
      }
      EventLoop.execute(new BinaryMessageRunnable(this, byteString));
    }
  }
  public static class DrainWaiter implements Runnable {
    public final WebSocketTransport transport;

    public DrainWaiter(WebSocketTransport waiter, WebSocketTransport transport) {
      this.transport = transport;
    }

    @Override
    public void run() {
      // Deferring to the next tick lets the last send callback return before "drain" fires.
      EventLoop.nextTick(new DrainRunnable(this));
    }
  }
  public static Logger getLogger() {
    return logger;
  }
  /**
   * These static helpers forward to the transport's own lifecycle methods so the nested runnables
   * can call them.
   */
  public static void closeSocket(WebSocketTransport transport) {
        transport.onClose();
    }
    public static Filter getSocket(WebSocketTransport webSocketTransport) {
        return webSocketTransport.socket;
    }
    public static void onOpenDrain(WebSocketTransport webSocketTransport) {
        webSocketTransport.onOpen();
    }
    public static void sendBinary(WebSocketTransport webSocketTransport, byte[] bArr) {
        webSocketTransport.onData(bArr);
    }
    public static void sendText(WebSocketTransport webSocketTransport, String str) {
        webSocketTransport.onData(str);
    }
  public static Transport onSocketError(WebSocketTransport webSocketTransport, String str, Exception exc) {
        return webSocketTransport.onError(str, exc);
    }
  public static class DrainRunnable implements Runnable {
    public final DrainWaiter waiter;

    public DrainRunnable(DrainWaiter waiter) {
      this.waiter = waiter;
    }

    @Override
    public void run() {
      WebSocketTransport _transport = waiter.transport;
      // Writable is restored before "drain" is emitted, so drain listeners can write at once.
      _transport.writable = true;
      _transport.emit("drain");
    }
  }
}
