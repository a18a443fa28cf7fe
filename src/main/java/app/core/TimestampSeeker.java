package app.core;

import java.io.IOException;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.util.TimestampAdjuster;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.extractor.ts.TsUtil;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;

import java.io.EOFException;
import java.io.InterruptedIOException;

/**
 * Locates the first and last timestamps in a TS stream.
 *
 * <p>Public methods can be called even when the scan fails.
 */
public final class TimestampSeeker {

  /** Number of bytes searched at each end of the input. */
  private static final long TIMESTAMP_SEARCH_BYTES = 112800;
  /**
   * This sentinel means "no timestamp found" and is kept for first, last and duration until a scan
   * succeeds.
   */
  private static final long TIME_UNSET = -9223372036854775807L;
  private static final int TS_SYNC_BYTE = 0x47;
  private static final int RESULT_CONTINUE = 0;
  private static final int RESULT_SEEK = 1;

  public final TimestampAdjuster timestampAdjuster;

  /**
   * Set by markDone whether or not a duration was found.
   */
  public boolean ready;
  // Whether the last chunk of the input has been scanned.
  public boolean scanned;

  // Whether the first chunk of the input has been scanned.
  public boolean scanComplete;

  public long durationUs;
  public long firstTimeUs;
  public long lastTimeUs;
  public final ParsableByteArray buffer;

  public TimestampSeeker() {
    timestampAdjuster = new TimestampAdjuster(0);
    firstTimeUs = TIME_UNSET;
    lastTimeUs = TIME_UNSET;
    durationUs = TIME_UNSET;
    buffer = new ParsableByteArray();
  }

  /**
   * Returns the timestamp adjuster used by the seeker
   *
   * @return The timestamp adjuster used by the seeker
   */
  public TimestampAdjuster getTimestampAdjuster() {
    return timestampAdjuster;
  }

  /**
   * Returns the duration of the stream.
   *
   * @return The duration of the stream in microseconds, or {@link #TIME_UNSET} if the duration
   *     hasn't been determined.
   */
  public long getDurationUs() {
    return durationUs;
  }

  public boolean isReady() {
    return ready;
  }

  /**
   * Performs the next step of the duration scan.
   *
   * @return {@link #RESULT_SEEK} if the input has to be repositioned, else {@link #RESULT_CONTINUE}.
   */
  public int readDuration(ExtractorInput input, PositionHolder seekPositionHolder,
      int pcrPid)
      throws IOException {
    // A non-positive PID gives no clock reference to search, so the scan ends with the duration
    // unset.
    if (pcrPid <= 0) {
      return markDone(input);
    }
    // The last chunk is scanned first. If it holds no PCR, the first chunk is never read.
    if (!scanned) {
      return scanLastChunk(input, seekPositionHolder, pcrPid);
    }
    if (lastTimeUs == TIME_UNSET) {
      return markDone(input);
    }
    if (!scanComplete) {
      return scanFirstChunk(input, seekPositionHolder, pcrPid);
    }

    if (firstTimeUs == TIME_UNSET) {
      return markDone(input);
    }

    // Both ends go through the same adjuster before subtracting. Adjusted values of 1,000,000 and
    // 11,000,000 give 10,000,000 µs.
    long firstTimeUs = timestampAdjuster.adjustTsTimestamp(this.firstTimeUs);
    long lastTimeUs = timestampAdjuster.adjustTsTimestamp(this.lastTimeUs);
    this.durationUs = lastTimeUs - firstTimeUs;
    return markDone(input);
  }

  public final int markDone(ExtractorInput input) {
    // Drops the search bytes and resets peeking, so the caller can read on from the current
    // position.
    buffer.reset(Util.EMPTY_BYTE_ARRAY);
    ready = true;
    input.resetPeekPosition();
    return RESULT_CONTINUE;
  }

  public final int scanLastChunk(ExtractorInput input, PositionHolder seekPositionHolder,
      int pcrPid)
      throws IOException {
    long inputLength = input.getLength();
    // The window is 112800 bytes (600 packets of 188) or the whole input if that is shorter. For a
    // 1,000,000-byte input the search starts at 887,200. For a 50,000-byte input it starts at 0.
    int bytesToSearch = (int) Math.min(TIMESTAMP_SEARCH_BYTES, inputLength);
    long searchStartPosition = inputLength - bytesToSearch;
    // When not positioned yet, ask the caller to seek and call again. The step repeats because
    // scanned is still false.
    if (input.getPosition() != searchStartPosition) {
      seekPositionHolder.position = searchStartPosition;
      return RESULT_SEEK;
    }
    buffer.reset(bytesToSearch);
    input.resetPeekPosition();
    // Peeking leaves the read position where it is.
    input.peekFully(buffer.getData(), 0, bytesToSearch);
    lastTimeUs = findLastTimestamp(buffer, pcrPid);
    scanned = true;
    return RESULT_CONTINUE;
  }

  public final int scanFirstChunk(ExtractorInput input, PositionHolder seekPositionHolder,
      int pcrPid)
      throws IOException {
    int bytesToSearch = (int) Math.min(TIMESTAMP_SEARCH_BYTES, input.getLength());
    long searchStartPosition = 0;
    if (input.getPosition() != searchStartPosition) {
      seekPositionHolder.position = searchStartPosition;
      return RESULT_SEEK;
    }
    buffer.reset(bytesToSearch);
    input.resetPeekPosition();
    input.peekFully(buffer.getData(), 0, bytesToSearch);
    firstTimeUs = findFirstTimestamp(buffer, pcrPid);
    scanComplete = true;
    return RESULT_CONTINUE;
  }

  /**
   * Every 0x47 byte is only a candidate, since one can occur inside a payload. The search moves on
   * while readPcrTimestamp yields TIME_UNSET.
   */
  public final long findFirstTimestamp(ParsableByteArray packetBuffer, int pcrPid) {
    int startOfPacket = packetBuffer.getPosition();
    int endOfPacket = packetBuffer.limit();
    for (int searchPosition = startOfPacket; searchPosition < endOfPacket; searchPosition++) {
      if (packetBuffer.getData()[searchPosition] == TS_SYNC_BYTE) {
        long pcrValue = TsUtil.readPcrFromPacket(packetBuffer, searchPosition,
            pcrPid);
        if (pcrValue != TIME_UNSET) {
          return pcrValue;
        }
      }
    }
    return TIME_UNSET;
  }

  public final long findLastTimestamp(ParsableByteArray packetBuffer, int pcrPid) {
    int startOfPacket = packetBuffer.getPosition();
    int endOfPacket = packetBuffer.limit();
    // Searching from the end finds the latest PCR first.
    for (int searchPosition = endOfPacket - 1; searchPosition >= startOfPacket; searchPosition--) {
      if (packetBuffer.getData()[searchPosition] == TS_SYNC_BYTE) {
        long pcrValue = TsUtil.readPcrFromPacket(packetBuffer, searchPosition,
            pcrPid);
        if (pcrValue != TIME_UNSET) {
          return pcrValue;
        }
      }
    }
    return TIME_UNSET;
  }
}
