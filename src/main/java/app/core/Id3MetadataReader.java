/*
 * Peeks past any ID3 tags at the current input position, decoding only the first into Metadata and
 * skipping the rest. All reads are peeks, so the read position never moves; on return the peek
 * position sits just past the last tag found.
 */
package app.core;

import java.io.IOException;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.metadata.id3.Id3Decoder;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;

import java.io.EOFException;
import java.io.InterruptedIOException;

public final class Id3MetadataReader  {

  /**
   * Reused ten-byte scratch buffer for each tag header; its contents are overwritten on every loop
   * pass.
   */
  public final ParsableByteArray headerBuffer;

  public Id3MetadataReader() {
    headerBuffer = new ParsableByteArray(10);
  }

  public Metadata readMetadata(ExtractorInput input, Id3Decoder.FramePredicate id3FramePredicate)
      throws IOException {
    Metadata metadata = null;
    int totalBytesRead = 0;
    boolean hasMoreDataToRead = true;
    while (hasMoreDataToRead) {
      try {
        input.peekFully(headerBuffer.getData(), 0, 10);
      } catch (EOFException e) {
        // Fewer than 10 header bytes remain; stop looking for tags.
        break;
      }
      headerBuffer.setPosition(0);
      int id = headerBuffer.readUnsignedInt24();
      if (id != 4801587) { // "ID3"
        break;
      }

      headerBuffer.skipBytes(3);
      // Synchsafe sizes use seven bits per byte, so size bytes 00 00 02 01 give 2*128+1 = 257 and
      // a tag spanning 267 bytes.
      int framesSize = headerBuffer.readSynchSafeInt();

      int requiredCapacity = 10 + framesSize;
      if (metadata == null) {
        byte[] data = new byte[requiredCapacity];
        System.arraycopy(headerBuffer.getData(), 0, data, 0, 10);
        input.peekFully(data, 10, framesSize);
        metadata = new Id3Decoder(id3FramePredicate).decode(data, requiredCapacity);
      } else {
        input.advancePeekPosition(framesSize);
      }
      totalBytesRead += requiredCapacity;
    }
    // Rewinds to where the call began, then moves past every tag counted, including the later ones
    // that were only skipped.
    input.resetPeekPosition();
    input.advancePeekPosition(totalBytesRead);
    return metadata;
  }
}
