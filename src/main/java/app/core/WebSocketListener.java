package app.core;

/**
 * Listener for a web socket connection.
 */
public abstract class WebSocketListener {
    public abstract void onMessage(Filter webSocket, HttpResponse response);

    public abstract void onBinaryMessage(Filter webSocket, ByteData payload);

    public abstract void onTextMessage(Filter webSocket, String text);

    /**
     * The default close handlers only check that their arguments are non-null. reason must be
     * non-null even when it is empty.
     */
    public void onClosing(Filter webSocket, int code, String reason) {
        Preconditions2.checkNotNull(webSocket, "webSocket");
        Preconditions2.checkNotNull(reason, "reason");
    }

    public abstract void onFailure(Filter webSocket, Throwable t, HttpResponse response);

    public void onClosed(Filter webSocket, int code, String reason) {
        Preconditions2.checkNotNull(webSocket, "webSocket");
        Preconditions2.checkNotNull(reason, "reason");
    }
}
