/*
 * Subtitle Decoder over SubtitleInputBuffer and SubtitleOutputBuffer that throws
 * SubtitleDecoderException and adds a seekTo taking a long time value.
 */
package app.core;

import com.google.android.exoplayer2.text.SubtitleDecoderException;
import com.google.android.exoplayer2.text.SubtitleOutputBuffer;
import com.google.android.exoplayer2.text.SubtitleInputBuffer;
import com.google.android.exoplayer2.decoder.Decoder;

public interface TimeSeekable extends Decoder<SubtitleInputBuffer, SubtitleOutputBuffer, SubtitleDecoderException> {

    void seekTo(long timeUs);

}
