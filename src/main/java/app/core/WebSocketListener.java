/*
 * Receives a socket's opening response, binary and text messages, and failures; close callbacks
 * default to checking their arguments.
 */
package app.core;

import okhttp3.Response;
import okio.ByteString;

/**
 * Listener for a web socket connection.
 */
public abstract class WebSocketListener {
    public abstract void onMessage(Filter webSocket, Response response);

    public abstract void onBinaryMessage(Filter webSocket, ByteString payload);

    public abstract void onTextMessage(Filter webSocket, String text);

    /**
     * The default only checks that the socket and reason are non-null. Subclasses override it to
     * react.
     */
    public void onClosing(Filter webSocket, int code, String reason) {
        Preconditions2.checkNotNull(webSocket, "webSocket");
        Preconditions2.checkNotNull(reason, "reason");
    }

    public abstract void onFailure(Filter webSocket, Throwable t, Response response);

    public void onClosed(Filter webSocket, int code, String reason) {
        Preconditions2.checkNotNull(webSocket, "webSocket");
        Preconditions2.checkNotNull(reason, "reason");
    }
}
