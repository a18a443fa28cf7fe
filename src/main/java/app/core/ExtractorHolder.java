/*
 * The constructor takes an extractors factory but keeps no reference to it.
 */
package app.core;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;

public final class ExtractorHolder {

  public ExtractorHolder(
      ExtractorsFactory extractorFactory) {
  }

}
