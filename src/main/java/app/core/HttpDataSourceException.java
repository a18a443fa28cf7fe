package app.core;

import com.google.android.exoplayer2.upstream.DataSpec;
import android.net.Uri;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/** Thrown when an HTTP data source error occurs. */
public final class HttpDataSourceException extends IOException {

  /**
   * The {@link DataSpec} of the failed request.
   */
  public final DataSpec dataSpec;

  /**
   * The {@link Uri} of the failed request.
   */
  public final Uri uri;

  /**
   * Response header fields.
   */
  public final Map<String, List<String>> headers;

  /**
   * The number of bytes loaded.
   */
  public final long bytesLoaded;

  /**
   * Creates the exception with its cause.
   *
   * @param dataSpec The {@link DataSpec} of the failed request.
   * @param cause The cause of this exception.
   */
  public HttpDataSourceException(
      DataSpec dataSpec,
      Uri uri,
      Map<String, List<String>> headers,
      long bytesLoaded,
      Throwable cause) {
    // The cause becomes the IOException cause. The header map is stored as passed, not copied, so
    // later changes to it show here.
    super(cause);
    this.dataSpec = dataSpec;
    this.uri = uri;
    this.headers = headers;
    this.bytesLoaded = bytesLoaded;
  }
}
