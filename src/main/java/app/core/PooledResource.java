/*
 * Subtitle output buffer whose release hands the buffer back to the owner supplied at construction
 * instead of doing any cleanup of its own.
 */
package app.core;

import com.google.android.exoplayer2.decoder.DecoderOutputBuffer;
import com.google.android.exoplayer2.text.SubtitleOutputBuffer;

public final class PooledResource extends SubtitleOutputBuffer {

  public final DecoderOutputBuffer.Owner<SubtitleOutputBuffer> releaser;
  public PooledResource(DecoderOutputBuffer.Owner<SubtitleOutputBuffer> releaser) {
    this.releaser = releaser;
  }

  @Override
  public final void release() {
    releaser.releaseOutputBuffer(this);
  }
}
