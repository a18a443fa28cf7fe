/*
 * Static helpers covering null-aware equality, hex encoding of byte arrays, a 31-multiplier hash
 * combiner with seeded variants, bitmap byte-size estimates, main or background thread checks and
 * size validity tests. The hash helpers all end in combineHash, so a caller can fold several
 * fields by passing each result in as the next seed. The thread checks compare the calling
 * thread's Looper with the main Looper, and the assert variants throw IllegalArgumentException
 * when the check fails.
 */
package app.core;

import com.bumptech.glide.load.model.Model;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;

public final class Hashing {
  private static final int PRIME7 = 17;

  public static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
  /**
   * Shared scratch buffer for bytesToHex, which locks it so concurrent calls don't interleave
   * writes; at 64 chars it holds at most 32 input bytes.
   */
  public static final char[] ENCODE_BUFFER = new char[64];

  
  public static boolean areEqual(Object aObject, Object bObject) {
    if (aObject == null) {
      return bObject == null;
    }
    // Model values decide equivalence themselves rather than through equals.
    if (aObject instanceof Model) {
      return ((Model) aObject).isEquivalentTo(bObject);
    }
    return aObject.equals(bObject);
  }
  
  public static String bytesToHex(byte[] bytes) {
    synchronized (ENCODE_BUFFER) {
      return encodeHex(bytes, ENCODE_BUFFER);
    }
  }

  
  public static <T> List<T> copyNonNull(Collection<T> collection) {
    List<T> result = new ArrayList<>(collection.size());
    for (T item : collection) {
      if (item != null) {
        result.add(item);
      }
    }
    return result;
  }

  public static int hashBoolean(boolean value, int seed) {
    return combineHash(value ? 1 : 0, seed);
  }

  public static int hashFloat(float value) {
    return hashFloatSeeded(value, PRIME7);
  }

  public static int hashFloatSeeded(float value, int seed) {
    return combineHash(Float.floatToIntBits(value), seed);
  }

  
  public static int hashInt(int value) {
    return combineHash(value, PRIME7);
  }

  
  public static int hashObject(Object object, int seed) {
    return combineHash(object == null ? 0 : object.hashCode(), seed);
  }

  public static <T> Queue<T> newQueue(int capacity) {
    return new ArrayDeque<>(capacity);
  }

  public static int combineHash(int value, int seed) {
    // Example: combineHash(1, 17) is 31*17+1 = 528; int overflow wraps silently.
    return (31 * seed + value);
  }
  
  public static void assertBackgroundThread() {
    if (!isBackgroundThread()) {
      throw new IllegalArgumentException("You must call this method on a background thread");
    }
  }

  @TargetApi(Build.VERSION_CODES.KITKAT)
  public static int getBitmapAllocationSize(Bitmap bitmap) {
    if (bitmap.isRecycled()) {
      throw new IllegalStateException(
          "Cannot obtain size for recycled Bitmap: "
              + bitmap
              + "["
              + bitmap.getWidth()
              + "x"
              + bitmap.getHeight()
              + "] "
              + bitmap.getConfig());
    }

    // From KitKat the allocated buffer size is read directly; if that call throws
    // NullPointerException, the row-based product below is used instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      try {
        return bitmap.getAllocationByteCount();
      } catch (NullPointerException e) {
        // fall back to the row-based size below
      }
    }
    return bitmap.getHeight() * bitmap.getRowBytes();
  }

  
  public static void assertMainThread() {
    if (!isMainThread()) {
      throw new IllegalArgumentException("You must call this method on the main thread");
    }
  }

  public static int estimateBitmapBytes(int width, int height, Bitmap.Config config) {
    // Example: 100x50 with RGB_565 gives 100*50*2 = 10000 bytes; the product can overflow int for
    // very large dimensions.
    return width * height * getBytesPerPixel(config);
  }
  
  public static boolean equalsNullable(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }

  public static int getBytesPerPixel(Bitmap.Config config) {
    
    // A null config is counted as ARGB_8888, so it yields 4 bytes per pixel.
    if (config == null) {
      config = Bitmap.Config.ARGB_8888;
    }

    int bytesPerPixel;
    switch (config) {
      case ALPHA_8:
        bytesPerPixel = 1;
        break;
      case RGB_565:
      case ARGB_4444:
        bytesPerPixel = 2;
        break;
      case RGBA_F16:
        bytesPerPixel = 8;
        break;
      case ARGB_8888:
      default:
        bytesPerPixel = 4;
    }
    return bytesPerPixel;
  }
  
  public static String encodeHex(byte[] bytes, char[] buffer) {
    for (int i = 0; i < bytes.length; i++) {
      // Masking with 0xff lifts negative bytes into 128..255; byte -1 becomes 255 and is written
      // as 'f','f'.
      int index = bytes[i] & 0xff;
      buffer[i * 2] = HEX_DIGITS[index >>> 4];
      buffer[i * 2 + 1] = HEX_DIGITS[index & 0xf];
    }
    return new String(buffer);
  }

  public static boolean isBackgroundThread() {
    return !isMainThread();
  }

  public static boolean isMainThread() {
    // True only when the current thread's Looper is the main Looper; a thread without a Looper
    // gets null and counts as background.
    return Looper.myLooper() == Looper.getMainLooper();
  }

  public static boolean isValidSize(int size) {
    // Integer.MIN_VALUE is accepted alongside positive sizes; zero and every other negative value
    // are invalid.
    return size > 0 || size == Integer.MIN_VALUE;
  }

  public static boolean bothValid(int width, int height) {
    return isValidSize(width) && isValidSize(height);
  }
}
