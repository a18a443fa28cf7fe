/*
 * Contract for ZXing-style readers that find and decode a barcode in a binarized image, optionally
 * steered by decode hints, and that can be reset between uses.
 */
package app.core;

import com.google.zxing.ChecksumException;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.Result;
import com.google.zxing.NotFoundException;
import com.google.zxing.DecodeHintType;

import java.util.Map;

public interface BarcodeReader {

  /**
   * Decodes a barcode in the image, using the given hints.
   */
  Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints)
      throws ChecksumException, NotFoundException, PreallocatedException;

  /**
   * Overload without hints; it declares the same exceptions for a missing code or a failed
   * checksum.
   */
  Result decode(BinaryBitmap image) throws ChecksumException, NotFoundException, PreallocatedException;

  /**
   * Resets any internal state so the reader can be reused.
   */
  void reset();
}
