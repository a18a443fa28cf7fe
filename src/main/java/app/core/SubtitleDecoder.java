/*
 * Adapts ExoPlayer's SimpleDecoder buffer loop to subtitle formats, so a subclass implements only
 * decode over a byte array. The final decode override passes each input buffer's bytes to that
 * method and stores the resulting Subtitle in the output buffer, together with the input's
 * timestamp and subsample offset. Two input buffers and two output buffers are pooled. Decode
 * errors are returned rather than thrown, which is the contract SimpleDecoder expects.
 */
package app.core;

import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.text.Subtitle;
import com.google.android.exoplayer2.text.SubtitleDecoderException;
import com.google.android.exoplayer2.text.SubtitleOutputBuffer;
import com.google.android.exoplayer2.text.SubtitleInputBuffer;
import com.google.android.exoplayer2.decoder.SimpleDecoder;
import java.nio.ByteBuffer;

/** Base class for subtitle decoders. */
public abstract class SubtitleDecoder
    extends SimpleDecoder<SubtitleInputBuffer, SubtitleOutputBuffer, SubtitleDecoderException>
    implements TimeSeekable {

  public SubtitleDecoder(String threadName) {
    super(new SubtitleInputBuffer[2], new SubtitleOutputBuffer[2]);
    // Input buffers start with room for 1024 bytes.
    setInitialInputBufferSize(1024);
  }

  /**
   * Does nothing, so seeking leaves the decoder's state unchanged.
   */
  @Override
  public void seekTo(long l) {
  }

  @Override
  public final SubtitleDecoderException createUnexpectedDecodeException(Throwable error) {
    return new SubtitleDecoderException("Unexpected decode error", error);
  }

  /**
   * Only the first size bytes of data are valid. reset is passed straight through from
   * SimpleDecoder.
   */
  public abstract Subtitle decode(byte[] data, int size, boolean reset)
      throws SubtitleDecoderException;

  @Override
  public final SubtitleDecoderException decode(
      SubtitleInputBuffer inputBuffer, SubtitleOutputBuffer outputBuffer, boolean reset) {
    try {
      ByteBuffer inputData = Assertions.checkNotNull(inputBuffer.data);
      // array() needs a buffer backed by an accessible array, and limit() marks how many bytes are
      // valid.
      Subtitle subtitle = decode(inputData.array(), inputData.limit(), reset);
      outputBuffer.setContent(inputBuffer.timeUs, subtitle, inputBuffer.subsampleOffsetUs);
      // Clear the flag held in the sign bit.
      outputBuffer.clearFlag(Integer.MIN_VALUE);
    } catch (SubtitleDecoderException e) {
      // Returning the exception lets SimpleDecoder report it. Returning null means success.
      return e;
    }
    return null;
  }

  @Override
  public final SubtitleInputBuffer createInputBuffer() {
    return new SubtitleInputBuffer();
  }

  @Override
  public final SubtitleOutputBuffer createOutputBuffer() {
    // Each output buffer is given a callback that calls releaseOutputBuffer with that buffer,
    // which returns it to this decoder.
    return new PooledResource(buffer -> releaseOutputBuffer(buffer));
  }
}
