/*
 * Lets Glide read a ParcelFileDescriptor more than once. Each rewindAndGet seeks the descriptor
 * back to offset 0 and returns it. Factory builds one rewinder per descriptor.
 */
package app.core;

import com.bumptech.glide.load.data.DataRewinder;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.IOException;

public final class ParcelFileSource implements DataRewinder<ParcelFileDescriptor> {

  public final Rewinder rewinder;

  public ParcelFileSource(ParcelFileDescriptor data) {
    rewinder = new Rewinder(data);
  }

  /**
   * Os.lseek was added in API 21, and the rewinder depends on it.
   */
  public static boolean isSupported() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
  }

  /**
   * The descriptor is not closed here; it stays open.
   */
  @Override
  public void cleanup() {
    // Do nothing.
  }

  @Override
  public ParcelFileDescriptor rewindAndGet() {
    return rewinder.rewindAndGet();
  }

  public static final class Factory implements DataRewinder.Factory<ParcelFileDescriptor> {

    @Override
    public Class<ParcelFileDescriptor> getDataClass() {
      return ParcelFileDescriptor.class;
    }

    @Override
    public DataRewinder<ParcelFileDescriptor> build(ParcelFileDescriptor data) {
      return new ParcelFileSource(data);
    }
  }

  public static final class Rewinder {

    public final ParcelFileDescriptor parcelFileDescriptor;

    public Rewinder(ParcelFileDescriptor parcelFileDescriptor) {
      this.parcelFileDescriptor = parcelFileDescriptor;
    }

    /**
     * An ErrnoException from lseek is wrapped in an IOException. That exception is then rethrown
     * unchecked, so callers still receive it without a throws clause.
     */
    public ParcelFileDescriptor rewindAndGet() {
      try {
        try {
          Os.lseek(parcelFileDescriptor.getFileDescriptor(), 0, OsConstants.SEEK_SET);
        } catch (ErrnoException exception) {
          throw new IOException(exception);
        }
        return parcelFileDescriptor;
      } catch (Throwable throwable) {
        throw sneakyThrow(throwable);
      }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // Because generics are erased, the cast does nothing at runtime, and the original throwable
      // propagates unchanged.
      throw (T) thrown;
    }
  }
}
