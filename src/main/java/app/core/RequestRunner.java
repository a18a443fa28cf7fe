/*
 * Decodes barcodes from luminance data with a zxing Reader and records the candidate points
 * reported to it as a ResultPointCallback. execute wraps the source in a HybridBinarizer bitmap
 * and passes it to executeOperation. executeOperation clears the recorded points, decodes, and
 * then resets the reader. Points therefore describe only the latest decode.
 */
package app.core;

import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.ResultPoint;
import java.util.ArrayList;
import java.util.List;

/** Runs a reader over bitmaps and keeps the listeners added since the last decode. */
public class RequestRunner implements ResultPointCallback {
  public Reader executor;
  public List<ResultPoint> listeners;

  public RequestRunner(Reader executor) {
    listeners = new ArrayList<>();
    this.executor = executor;
  }

  @Override
  public void foundPossibleResultPoint(ResultPoint listener) {
    listeners.add(listener);
  }

  public Result execute(LuminanceSource source) {
    return executeOperation(toOperation(source));
  }

  public Result executeOperation(BinaryBitmap bitmap) {
    // Clearing first keeps points from earlier decodes out of this one's list.
    listeners.clear();
    Result result = null;
    try {
      if (executor instanceof MultiFormatReader) {
        // decodeWithState reuses the hints already set on a MultiFormatReader, whereas its plain
        // decode would reset them.
        result = ((MultiFormatReader) executor).decodeWithState(bitmap);
      } else {
        result = executor.decode(bitmap);
      }
    } catch (Exception e) {
      // ignore.
    } finally {
      executor.reset();
    }
    // Null when decoding throws, for instance when no code is found, because the exception is
    // swallowed. The finally block has already reset the reader.
    return result;
  }

  public List<ResultPoint> getListeners() {
    // Returns a copy, so later decodes or caller changes do not affect each other.
    return new ArrayList<>(listeners);
  }

  public BinaryBitmap toOperation(LuminanceSource source) {
    return new BinaryBitmap(new HybridBinarizer(source));
  }

}
