/*
 * Ties an Okio AsyncTimeout to one socket. When the timeout fires, timedOut closes the socket,
 * which makes any read or write blocked on it fail. newTimeoutException reports the timeout as a
 * SocketTimeoutException and keeps the original cause.
 */
package app.core;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import okio.AsyncTimeout;
import okio.Okio;

public final class SocketTimeout extends AsyncTimeout {
  public final Socket socket;

  public SocketTimeout(Socket socket) {
    // Null is rejected at construction, so timedOut never meets a null socket.
    if (socket == null) {
      throw new NullPointerException("socket");
    }
    this.socket = socket;
  }

  @Override public IOException newTimeoutException(IOException cause) {
    SocketTimeoutException ioe = new SocketTimeoutException("timeout");
    if (cause != null) {
      ioe.initCause(cause);
    }
    return ioe;
  }

  @Override public void timedOut() {
    try {
      // Any exception from close is logged and not thrown.
      socket.close();
    } catch (Exception e) {
      Logger.getLogger("okio.Okio").log(Level.WARNING, "Failed to close timed out socket " + socket, e);
    } catch (AssertionError e) {
      // Only assertion errors recognized by Okio.isAndroidGetsocknameError are logged; others propagate.
      if (Okio.isAndroidGetsocknameError(e)) {
        Logger.getLogger("okio.Okio").log(Level.WARNING, "Failed to close timed out socket " + socket, e);
      } else {
        throw e;
      }
    }
  }
}
