package app.core;

import java.util.ArrayList;
import java.util.List;

/** Runs a reader over bitmaps and keeps the listeners added since the last decode. */
public class RequestRunner implements ResultListener2 {
  public BarcodeReader executor;
  public List<Status.Listener> listeners;

  public RequestRunner(BarcodeReader executor) {
    listeners = new ArrayList<>();
    this.executor = executor;
  }

  @Override
  public void addListener(Status.Listener listener) {
    listeners.add(listener);
  }

  /**
   * Wraps the pixel source in a BitmapSource and decodes it.
   */
  public Result execute(PixelSource source) {
    return executeOperation(toOperation(source));
  }

  public Result executeOperation(BitmapSource bitmap) {
    // Cleared at the start of every decode, so getListeners only reports listeners added since
    // this call began.
    listeners.clear();
    Result result = null;
    // Any exception gives a null result, and reset in finally keeps reader state from carrying
    // over to the next decode.
    try {
      if (executor instanceof StatefulReader) {
        result = ((StatefulReader) executor).decodeReusingState(bitmap);
      } else {
        result = executor.decode(bitmap);
      }
    } catch (Exception e) {
      // ignore.
    } finally {
      executor.reset();
    }
    return result;
  }

  /**
   * Returns a copy, so callers cannot change the stored list.
   */
  public List<Status.Listener> getListeners() {
    return new ArrayList<>(listeners);
  }

  public BitmapSource toOperation(PixelSource source) {
    return new BitmapSource(new RequestWrapper(source));
  }

}
