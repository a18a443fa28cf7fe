/*
 * Defines a readable media source that is opened with a DataSpec, reports its Uri and headers, and
 * is closed afterwards. The declared exceptions name the library's source kinds, so
 * implementations of those kinds can throw their own checked errors. A nested Factory makes new
 * instances.
 */
package app.core;

import com.google.android.exoplayer2.upstream.DataSourceException;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.upstream.DataReader;
import com.google.android.exoplayer2.upstream.cache.CacheDataSink;
import com.google.android.exoplayer2.upstream.AssetDataSource;
import com.google.android.exoplayer2.upstream.ContentDataSource;
import com.google.android.exoplayer2.upstream.UdpDataSource;
import com.google.android.exoplayer2.upstream.FileDataSource;
import android.net.Uri;

import com.google.android.exoplayer2.upstream.RawResourceDataSource;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public interface DataSource extends DataReader {

  /**
   * Each checked exception listed here must be caught or rethrown by every caller of open through
   * this interface, even if the implementation is of one kind only.
   */
  long open(DataSpec dataSpec) throws RawResourceDataSource.RawResourceDataSourceException, UnsupportedEncodingException, FileDataSource.FileDataSourceException, HttpDataSourceException, UdpDataSource.UdpDataSourceException, ContentDataSource.ContentDataSourceException, AssetDataSource.AssetDataSourceException, DataSourceException;

  /**
   * Sources without response headers get this default: an empty, immutable map, so callers need no
   * null check.
   */
  default Map<String, List<String>> getResponseHeaders() {
    return Collections.emptyMap();
  }

  Uri getUri();

  /**
   * The exception list differs from open's: it adds the cache sink error and leaves out the HTTP,
   * UDP and encoding ones.
   */
  void close() throws RawResourceDataSource.RawResourceDataSourceException, CacheDataSink.CacheDataSinkException, FileDataSource.FileDataSourceException, ContentDataSource.ContentDataSourceException, AssetDataSource.AssetDataSourceException;

  void addTransferListener(TransferListener transferListener);
  
  /**
   * Lets code that needs many sources create a fresh one each time instead of sharing one
   * instance.
   */
  interface Factory {
    DataSource createDataSource();
  }
}
