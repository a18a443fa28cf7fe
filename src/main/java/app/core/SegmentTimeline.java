/*
 * Maps times to positions for a run of equal-sized blocks starting at startTimeUs. Each block is
 * format.extra long and covers timeMultiplier units at format.offset units per second. The
 * constructor fixes the block count and the duration, and getSeekPoints picks a block for a target
 * time.
 */
package app.core;

import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.extractor.SeekPoint;
import com.google.android.exoplayer2.extractor.SeekMap;

/** Seek map over a run of equally sized blocks that start at a fixed position. */
public final class SegmentTimeline implements SeekMap {

  public final DataChunk format;
  public final int timeMultiplier;
  public final long startTimeUs;

  public final long segmentCount;
  public final long durationUs;

  public SegmentTimeline(
      DataChunk representation,
      int timeMultiplier,
      long firstSegmentStartTimeUs,
      long periodDurationUs) {
    this.format = representation;
    this.timeMultiplier = timeMultiplier;
    this.startTimeUs = firstSegmentStartTimeUs;
    // Integer division drops a trailing partial block; a span of 1000 with extra 256 gives 3
    // blocks.
    segmentCount = (periodDurationUs - firstSegmentStartTimeUs) / representation.extra;
    durationUs = indexToTimeUs(segmentCount);
  }

  @Override
  public boolean isSeekable() {
    return true;
  }

  @Override
  public long getDurationUs() {
    return durationUs;
  }

  @Override
  public SeekMap.SeekPoints getSeekPoints(long timeUs) {
    // Floors the target to a block index clamped to 0..segmentCount-1; offset 8000, timeMultiplier
    // 100 and 500000 us give 8000*500000/100000000 = 40.
    long sequenceIndex =
        Util.constrainValue(
            (format.offset * timeUs) / (timeMultiplier * 1000000L), 0L, segmentCount - 1);
    long sequenceStartUs = (startTimeUs + (format.extra * sequenceIndex));
    long seekTimeUs = indexToTimeUs(sequenceIndex);

    SeekPoint firstSegment = new SeekPoint(seekTimeUs, sequenceStartUs);

    // A second point is only offered when the first lies before the target and is not the last.
    if (seekTimeUs >= timeUs || sequenceIndex == segmentCount - 1) {
      return new SeekMap.SeekPoints(firstSegment);
    }

    // Because the index was floored, the next block's time lies after the target, so the target
    // falls between the two points.
    long secondSequenceIndex = sequenceIndex + 1;
    long secondSequenceTimeUs = indexToTimeUs(secondSequenceIndex);
    long secondSequenceStartUs = (startTimeUs + format.extra * secondSequenceIndex);
    SeekPoint secondSegment = new SeekPoint(secondSequenceTimeUs, secondSequenceStartUs);
    return new SeekMap.SeekPoints(firstSegment, secondSegment);
  }

  public final long indexToTimeUs(long sequenceIndex) {
    // Block index times timeMultiplier, times 1000000, over offset; index 40 gives
    // 4000*1000000/8000 = 500000 us.
    return Util.scaleLargeTimestamp(sequenceIndex * timeMultiplier, 1000000L, format.offset);
  }
}
