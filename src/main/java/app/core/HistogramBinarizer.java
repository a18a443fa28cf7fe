package app.core;

import com.google.zxing.NotFoundException;
import com.google.zxing.LuminanceSource;
import com.google.zxing.Binarizer;
import com.google.zxing.common.BitArray;
import com.google.zxing.common.BitMatrix;

/**
 * Binarizer that picks a single black point for a row or for the whole image
 * from a histogram of luminance values.
 */
public class HistogramBinarizer extends Binarizer {

  public static final byte[] EMPTY_BYTES = new byte[0];
  /**
   * Reused across rows and only ever grown.
   */
  public byte[] luminances = EMPTY_BYTES;
  /**
   * Each of the 32 buckets covers 8 luminance levels, e.g. pixel 200 goes to bucket 200 >> 3 = 25.
   */
  public final int[] buckets = new int[32];

  public HistogramBinarizer(LuminanceSource source) {
    super(source);
  }

  @Override
  public Binarizer createBinarizer(LuminanceSource source) {
    return new HistogramBinarizer(source);
  }

  // Applies simple sharpening to the row data.
  @Override
  public BitArray getBlackRow(int y, BitArray row) {
    LuminanceSource source = getLuminanceSource();
    int width = source.getWidth();
    if (row == null || row.getSize() < width) {
      row = new BitArray(width);
    } else {
      row.clear();
    }

    prepareBuffers(width);
    byte[] localLuminances = source.getRow(y, luminances);
    int[] localBuckets = this.buckets;
    for (int x = 0; x < width; x++) {
      int pixel = localLuminances[x] & 0xff;
      localBuckets[pixel >> 3]++;
    }
    // Throws when no black point can be found, and that exception reaches the caller.
    int blackPoint = estimateBlackPoint(localBuckets);

    if (width < 3) {
      // Special case for very small images
      for (int x = 0; x < width; x++) {
        if ((localLuminances[x] & 0xff) < blackPoint) {
          row.set(x);
        }
      }
    } else {
      int left = localLuminances[0] & 0xff;
      int center = localLuminances[1] & 0xff;
      // Stops at width - 2, so the first and last pixels are never set here.
      for (int x = 1; x < width - 1; x++) {
        int right = localLuminances[x + 1] & 0xff;
        // A simple -1 4 -1 box filter with a weight of 2.
        if (((center * 4) - left - right) / 2 < blackPoint) {
          row.set(x);
        }
        left = center;
        center = right;
      }
    }
    return row;
  }

  public final void prepareBuffers(int width) {
    if (luminances.length < width) {
      luminances = new byte[width];
    }
    int[] localBuckets = buckets;
    for (int x = 0; x < 32; x++) {
      localBuckets[x] = 0;
    }
  }


  /**
   * An all-zero histogram always throws, since both peaks stay at bucket 0.
   */
  public static int estimateBlackPoint(int[] buckets) {
    try {
      // Find the tallest peak in the histogram.
      int numBuckets = buckets.length;
      int maxBucketCount = 0;
      int firstPeak = 0;
      int firstPeakSize = 0;
      for (int x = 0; x < numBuckets; x++) {
        if (buckets[x] > firstPeakSize) {
          firstPeak = x;
          firstPeakSize = buckets[x];
        }
        if (buckets[x] > maxBucketCount) {
          maxBucketCount = buckets[x];
        }
      }

      // Find the second-tallest peak which is somewhat far from the tallest peak.
      int secondPeak = 0;
      int secondPeakScore = 0;
      for (int x = 0; x < numBuckets; x++) {
        int distanceToBiggest = x - firstPeak;
        // Encourage more distant second peaks by multiplying by square of distance.
        int score = buckets[x] * distanceToBiggest * distanceToBiggest;
        if (score > secondPeakScore) {
          secondPeak = x;
          secondPeakScore = score;
        }
      }

      // Put firstPeak first
      if (firstPeak > secondPeak) {
        int temp = firstPeak;
        firstPeak = secondPeak;
        secondPeak = temp;
      }

      // Peaks no more than 1/16 of the buckets apart give no usable black point.
      if ((secondPeak - firstPeak) <= numBuckets / 16) {
        throw NotFoundException.getNotFoundInstance();
      }

      // Find a valley between them that is low and closer to the white peak.
      int bestValley = secondPeak - 1;
      int bestValleyScore = -1;
      for (int x = secondPeak - 1; x > firstPeak; x--) {
        int fromFirst = x - firstPeak;
        // Favor a "valley" that is not too close to either peak -- especially not
        // the black peak -- and that has a low value of course.
        int score = fromFirst * fromFirst * (secondPeak - x) * (maxBucketCount - buckets[x]);
        if (score > bestValleyScore) {
          bestValley = x;
          bestValleyScore = score;
        }
      }

      // Converts the bucket back to luminance, e.g. bucket 12 becomes 96.
      return bestValley << 3;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  @Override
  public BitMatrix getBlackMatrix() {
    LuminanceSource source = getLuminanceSource();
    int width = source.getWidth();
    int height = source.getHeight();
    BitMatrix matrix = new BitMatrix(width, height);

    // Calculates the histogram by sampling four rows from the image.
    prepareBuffers(width);
    int[] localBuckets = buckets;
    for (int y = 1; y < 5; y++) {
      // Samples rows at 1/5 to 4/5 of the height (for height 100: 20, 40, 60, 80), using the
      // middle three fifths of each row.
      int row = height * y / 5;
      byte[] localLuminances = source.getRow(row, luminances);
      int right = (width << 2) / 5;
      for (int x = width / 5; x < right; x++) {
        int pixel = localLuminances[x] & 0xff;
        localBuckets[pixel >> 3]++;
      }
    }
    int blackPoint = estimateBlackPoint(localBuckets);

    // The full luminance matrix is read only after the black point estimation succeeds.
    byte[] localLuminances = source.getMatrix();
    for (int y = 0; y < height; y++) {
      int offset = y * width;
      for (int x = 0; x < width; x++) {
        int pixel = localLuminances[offset + x] & 0xff;
        if (pixel < blackPoint) {
          matrix.set(x, y);
        }
      }
    }

    return matrix;
  }

  // Rethrows any throwable, including checked ones, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
