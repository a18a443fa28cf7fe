package app.core;

import com.google.zxing.DecodeHintType;

import java.util.Map;

public interface BarcodeReader {

  /**
   * Decodes a barcode in the image, using the given hints.
   */
  DecodeResult decode(BitmapSource image, Map<DecodeHintType, ?> hints)
      throws DecodeChecksumException, NotFoundFactory, PreallocatedException;

  DecodeResult decode(BitmapSource image) throws DecodeChecksumException, NotFoundFactory, PreallocatedException;

  /**
   * Resets any internal state so the reader can be reused.
   */
  void reset();
}
