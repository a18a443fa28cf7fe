/*
 * Splits an AC-3 elementary stream into frames and writes each frame, sync word and header
 * included, to one track output with a timestamp. consume drives a three-state loop over the
 * incoming bytes: it searches for the 0x0B 0x77 sync word, fills a fixed header buffer, and then
 * copies the rest of the frame. Parsing the header updates the output format when the stream's
 * properties change and sets the frame length and duration used in the sample state. createTracks
 * must run before consume, packetStarted sets the time for the next completed frame, and seek
 * returns to sync search.
 */
package app.core;

import com.google.android.exoplayer2.audio.Ac3Util;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.ParsableBitArray;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.ts.TsPayloadReader;
import com.google.android.exoplayer2.extractor.ts.ElementaryStreamReader;
import com.google.android.exoplayer2.Format;

import org.checkerframework.checker.nullness.qual.RequiresNonNull;

/** Parses a continuous ac-3 byte stream and extracts individual frames. */
public final class Ac3Reader implements ElementaryStreamReader {


  /**
   * Bytes buffered and parsed as the header, counted from the first sync byte; they are also
   * written to the output as the frame's first bytes.
   */
  private static final int HEADER_SIZE = 128;

  public final String language;
  public final ParsableBitArray headerBits;
  public final ParsableByteArray headerBytes;


  public TrackOutput output;

  public String trackId;

  public Format format;

  public int state;
  public int bytesRead;
  /**
   * Keeps a trailing 0x0B across consume calls, so a sync word split between packets is still
   * found.
   */
  public boolean foundSyncWord;

  // Used when parsing the header.
  public long sampleDurationUs;
  /**
   * Holds the frame length in bytes from the last header, against which bytesRead is compared.
   */
  public int sampleRateIndex;

  /** Creates a new reader for ac-3 elementary streams. */
  public Ac3Reader() {
    this(null);
  }

  /**
   * Creates a new reader for ac-3 elementary streams.
   *
   * @param language Track language.
   */
  public Ac3Reader(String language) {
    headerBits = new ParsableBitArray(new byte[HEADER_SIZE]);
    // Both views share one backing array, so bytes copied in through headerBytes are read bit by
    // bit through headerBits.
    headerBytes = new ParsableByteArray(headerBits.data);
    state = STATE_FINDING_SYNC;
    this.language = language;
  }

  @Override
  public void createTracks(
          ExtractorOutput extractorOutput, TsPayloadReader.TrackIdGenerator idGenerator) {
    // A new id must be generated before the format and track ids are read from the generator.
    idGenerator.generateNewId();
    trackId = idGenerator.getFormatId();
    output = extractorOutput.track(idGenerator.getTrackId(), 1);
  }

  @Override
  public void packetStarted(long pesTimeUs, int flags) {
    timeUs = pesTimeUs;
  }

  public long timeUs;

  @Override
  public void seek() {
    state = STATE_FINDING_SYNC;
    bytesRead = 0;
    foundSyncWord = false;
  }

  @Override
  public void packetFinished() {
    // Do nothing.
  }

  @Override
  public void consume(ParsableByteArray data) {
    // Throws if createTracks has not run.
    Assertions.checkStateNotNull(output);

    while (data.bytesLeft() > 0) {
      switch (state) {
        case STATE_FINDING_SYNC:
          if (findSyncWord(data)) {
            // We've found what looks like the start of an AC-3 sync word, so transition to appending
            // data directly to headerBytes.
            state = STATE_READING_HEADER;
            // findSyncWord consumed the two sync bytes, so they are written back at the front of
            // the header buffer and counted.
            headerBytes.getData()[0] = (byte) 0x0B;
            headerBytes.getData()[1] = (byte) 0x77;
            bytesRead = 2;
          }
          break;
        case STATE_READING_HEADER:
          if (readInto(data, headerBytes.getData(), HEADER_SIZE)) {
            parseHeader();
            // Rewind so the whole header, sync word included, is emitted as the start of the
            // sample.
            headerBytes.setPosition(0);
            output.sampleData(headerBytes, HEADER_SIZE);
            state = STATE_READING_SAMPLE;
          }
          break;
        case STATE_READING_SAMPLE:
          // bytesRead already counts the header, so only the rest of the frame is copied. For
          // example, a 768-byte frame after a 128-byte header needs 640 more bytes, possibly over
          // several calls.
          int bytesToRead = Math.min(data.bytesLeft(), sampleRateIndex - bytesRead);
          output.sampleData(data, bytesToRead);
          bytesRead += bytesToRead;
          if (bytesRead == sampleRateIndex) {
            output.sampleMetadata(
                    timeUs,
                    1,
                    sampleRateIndex,
                    /* offset= */ 0,
                    null);
            // Each finished frame advances the clock, so frames within one packet get consecutive
            // times.
            timeUs += sampleDurationUs;
            state = STATE_FINDING_SYNC;
          }
          break;
        default:
          break;
      }
    }
  }

  public final boolean findSyncWord(ParsableByteArray data) {
    while (true) {
      // Running out of input leaves foundSyncWord as it is, so the search resumes mid-word on the
      // next call.
      if (data.bytesLeft() <= 0) {
        return false;
      }
      if (!foundSyncWord) {
        int next = data.readUnsignedByte();
        if (next == 0x0B) {
          foundSyncWord = true;
        }
      } else {
        int next = data.readUnsignedByte();
        if (next == 0x77) {
          foundSyncWord = false;
          return true;
        }
        // A byte other than 0x77 ends the candidate, but a new 0x0B starts another, so 0x0B 0x0B
        // 0x77 still matches.
        foundSyncWord = (next == 0x0B);
      }
    }
  }

  public final boolean readInto(ParsableByteArray data, byte[] buffer, int targetLength) {
    int bytesToRead = Math.min(data.bytesLeft(), targetLength - bytesRead);
    // Copies at offset bytesRead, so partial fills build up across calls; returns true only once
    // targetLength bytes are present.
    data.readBytes(buffer, bytesRead, bytesToRead);
    bytesRead += bytesToRead;
    return bytesRead == targetLength;
  }

  @RequiresNonNull("output")
  public final void parseHeader() {
    headerBits.setPosition(0);
    Ac3Util.SyncFrameInfo frameInfo = Ac3Util.parseAc3SyncframeInfo(headerBits);
    // A new Format is built and announced only when channel count, sample rate or MIME type
    // differs, so identical consecutive frames do not resend it.
    if (format == null
            || frameInfo.channelCount != format.channelCount
            || frameInfo.sampleRate != format.sampleRate
            || !Util.areEqual(frameInfo.mimeType, format.sampleMimeType)) {
      format =
              new Format.Builder()
                      .setId(trackId)
                      .setSampleMimeType(frameInfo.mimeType)
                      .setChannelCount(frameInfo.channelCount)
                      .setSampleRate(frameInfo.sampleRate)
                      .setLanguage(language)
                      .build();
      output.format(format);
    }
    sampleRateIndex = frameInfo.frameSize;
    // After the check above, format.sampleRate equals the frame's rate. For example, 1536 samples
    // at 48000 Hz give 32000 microseconds.
    sampleDurationUs = 1_000_000L * frameInfo.sampleCount / format.sampleRate;
  }

  private static final int STATE_FINDING_SYNC = 0;
  private static final int STATE_READING_HEADER = 1;
  private static final int STATE_READING_SAMPLE = 2;
}
