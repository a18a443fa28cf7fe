/*
 * Decides, from buffered duration and allocated bytes, when the player keeps loading media and
 * when playback may start. The constructor checks the millisecond thresholds and stores them in
 * microseconds. The byte target is either the caller's override or, after onTracksSelected, a sum
 * over the selected tracks' types, and it is handed to the allocator. shouldContinueLoading keeps
 * a hysteresis flag in isBuffering, so its answer between the minimum and maximum depends on
 * earlier calls. onPrepared, onStopped and onReleased reset the target and the flag, and the last
 * two also reset the allocator.
 */
package app.core;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.source.TrackGroupArray;

/** The default {@link LoadControl} implementation. */
public class DefaultLoadControl implements LoadControl {
  /** Creates an instance with default settings. */
  public DefaultLoadControl() {
    // The allocator trims on reset and hands out 65536-byte allocations.
    this(new DefaultAllocator(true, 65536));
  }

  @Deprecated
  public DefaultLoadControl(DefaultAllocator allocator) {
    // Defaults are a 50 s minimum and maximum buffer, 2500 ms before starting and 5000 ms after a
    // rebuffer, -1 so the byte target comes from the selected tracks, and no back buffer.
    this(
        allocator,
        50000,
            50000,
            2500,
            5000,
            -1,
            false,
            0,
            false);
  }
  public final DefaultAllocator allocator;

  public final long minBufferUs;
  public final long maxBufferUs;
  public final long bufferForPlaybackUs;
  public final long bufferForPlaybackAfterRebufferUs;
  /**
   * -1 means no override, so the target is computed from the track selections.
   */
  public final int targetBufferBytesOverride;
  public final boolean prioritizeTimeOverSizeThresholds;
  public final long backBufferDurationUs;
  public final boolean retainBackBufferFromKeyframe;

  public int targetBufferSize;
  /**
   * True while loading is under way; it is kept between calls, so loading, once begun, runs until
   * the maximum or the byte target is reached.
   */
  public boolean isBuffering;


  public DefaultLoadControl(
      DefaultAllocator allocator,
      int minBufferMs,
      int maxBufferMs,
      int bufferForPlaybackMs,
      int bufferForPlaybackAfterRebufferMs,
      int targetBufferBytes,
      boolean prioritizeTimeOverSizeThresholds,
      int backBufferDurationMs,
      boolean retainBackBufferFromKeyframe) {
    // Each check throws IllegalArgumentException naming both values. For example, minBufferMs 2000
    // with bufferForPlaybackMs 2500 fails with "minBufferMs cannot be less than
    // bufferForPlaybackMs".
    assertGreaterOrEqual(bufferForPlaybackMs, 0, "bufferForPlaybackMs", "0");
    assertGreaterOrEqual(
        bufferForPlaybackAfterRebufferMs, 0, "bufferForPlaybackAfterRebufferMs", "0");
    assertGreaterOrEqual(minBufferMs, bufferForPlaybackMs, "minBufferMs", "bufferForPlaybackMs");
    assertGreaterOrEqual(
        minBufferMs, bufferForPlaybackAfterRebufferMs, "minBufferMs", "bufferForPlaybackAfterRebufferMs");
    assertGreaterOrEqual(maxBufferMs, minBufferMs, "maxBufferMs", "minBufferMs");
    assertGreaterOrEqual(backBufferDurationMs, 0, "backBufferDurationMs", "0");
    this.allocator = allocator;
    this.minBufferUs = Util.msToUs(minBufferMs);
    this.maxBufferUs = Util.msToUs(maxBufferMs);
    this.bufferForPlaybackUs = Util.msToUs(bufferForPlaybackMs);
    this.bufferForPlaybackAfterRebufferUs = Util.msToUs(bufferForPlaybackAfterRebufferMs);
    this.targetBufferBytesOverride = targetBufferBytes;
    // Without an override, the 13107200-byte default applies until tracks are selected.
    this.targetBufferSize = targetBufferBytes == -1
            ? 13107200
            : targetBufferBytes;
    this.prioritizeTimeOverSizeThresholds = prioritizeTimeOverSizeThresholds;
    this.backBufferDurationUs = Util.msToUs(backBufferDurationMs);
    this.retainBackBufferFromKeyframe = retainBackBufferFromKeyframe;
  }

  public static void assertGreaterOrEqual(
      int value1, int value2, String name1, String name2) {
    boolean valid = value1 >= value2;
    Assertions.checkArgument(
        valid,
        name1 + " cannot be less than " + name2);
  }

  /**
   * Byte budget for each track type passed from calculateTargetBufferBytes. Types 3 to 5 share one
   * budget, 6 adds nothing, and any unlisted type throws IllegalArgumentException.
   */
  public static int getBufferSizeForPriority(int priority) {
    switch (priority) {
      case 0:
        return 144310272;
      case 1:
        return 13107200;
      case 2:
        return 131072000;
      case 3:
      case 4:
      case 5:
        return 131072;
      case 6:
        return 0;
      default:
          break;
    }
    throw new IllegalArgumentException();
  }

  @Override
  public void onPrepared() {
    // Preparing keeps allocated memory; stopping and releasing also reset the allocator.
    this.resetTargetBuffer(/* resetAllocator= */ false);
  }

  @Override
  public void onStopped() {
    this.resetTargetBuffer(/* resetAllocator= */ true);
  }

  @Override
  public void onReleased() {
    this.resetTargetBuffer(/* resetAllocator= */ true);
  }

  @Override
  public Allocator getAllocator() {
    return allocator;
  }

  @Override
  public long getBackBufferDurationUs() {
    return backBufferDurationUs;
  }

  @Override
  public boolean retainBackBufferFromKeyframe() {
    return retainBackBufferFromKeyframe;
  }

  @Override
  public void onTracksSelected(
      Renderer[] renderers,
      TrackGroupArray trackGroups,
      ExoTrackSelection[] trackSelections) {
    targetBufferSize =
        targetBufferBytesOverride == -1
            ? calculateTargetBufferBytes(renderers, trackSelections)
            : targetBufferBytesOverride;
    allocator.setTargetBufferSize(targetBufferSize);
  }

  @Override
  public boolean shouldContinueLoading(long playbackPositionUs, long bufferedDurationUs, float playbackSpeed) {
    boolean targetBufferSizeReached =
        allocator.getTotalBytesAllocated() >= targetBufferSize;
    long minBufferUs = this.minBufferUs;
    // Above speed 1, more media is consumed per second of playout, so the minimum is scaled up but
    // never past maxBufferUs. For example, 50 s at speed 2 becomes 100 s, which is capped at 50 s.
    if (playbackSpeed > 1) {
      long mediaDurationMinBufferUs =
          Util.getMediaDurationForPlayoutDuration(minBufferUs, playbackSpeed);
      minBufferUs = Math.min(mediaDurationMinBufferUs, maxBufferUs);
    }
    // Never require less than 500 ms of buffered media.
    minBufferUs = Math.max(minBufferUs, 500_000);
    // Below the minimum, loading runs unless the byte target is reached and time is not
    // prioritized. At or above the maximum, or at the byte target, it stops. In between,
    // isBuffering keeps its earlier value, so with bounds of 15 s and 50 s and 30 s buffered, a
    // running loader continues.
    if (bufferedDurationUs < minBufferUs) {
      this.isBuffering = prioritizeTimeOverSizeThresholds || !targetBufferSizeReached;
      if (!this.isBuffering && bufferedDurationUs < 500_000) {
        Log.w(
            "DefaultLoadControl",
            "Target buffer size reached with less than 500ms of buffered media data.");
      }
    } else if (bufferedDurationUs >= maxBufferUs || targetBufferSizeReached) {
      this.isBuffering = false;
    }
    return this.isBuffering;
  }

  @Override
  public boolean shouldStartPlayback(
      long bufferedDurationUs, float playbackSpeed, boolean rebuffering, long targetLiveOffsetUs) {
    // Converts buffered media time to playout time; for example, 10 s of media at speed 2 plays
    // for 5 s.
    bufferedDurationUs = Util.getPlayoutDurationForMediaDuration(bufferedDurationUs, playbackSpeed);
    long minBufferDurationUs =
        rebuffering ? bufferForPlaybackAfterRebufferUs : bufferForPlaybackUs;
    // For live playback, the buffer cannot grow beyond the target live offset, so the threshold
    // is kept within half of that offset.
    if (targetLiveOffsetUs != C.TIME_UNSET) {
      // For example, a 3 s target offset caps the threshold at 1.5 s.
      minBufferDurationUs = Math.min(targetLiveOffsetUs / 2, minBufferDurationUs);
    }
    // A zero or negative threshold allows an immediate start, and reaching the byte target also
    // allows it unless time is prioritized over size.
    return minBufferDurationUs <= 0
        || bufferedDurationUs >= minBufferDurationUs
        || (!prioritizeTimeOverSizeThresholds && allocator.getTotalBytesAllocated() >= targetBufferSize);
  }

  public int calculateTargetBufferBytes(
      Renderer[] renderers, ExoTrackSelection[] trackSelections) {
    int targetBufferSize = 0;
    // Renderers and selections are paired by index, so trackSelections must be at least as long as
    // renderers; a renderer without a selection adds nothing.
    for (int i = 0; i < renderers.length; i++) {
      if (trackSelections[i] != null) {
        targetBufferSize += getBufferSizeForPriority(renderers[i].getTrackType());
      }
    }
    // The sum is raised to at least 13107200; for example, a single selection of type 3 gives
    // 131072, which becomes 13107200.
    return Math.max(13107200, targetBufferSize);
  }

  public final void resetTargetBuffer(boolean resetAllocator) {
    targetBufferSize =
        targetBufferBytesOverride == -1
            ? 13107200
            : targetBufferBytesOverride;
    isBuffering = false;
    if (resetAllocator) {
      allocator.reset();
    }
  }
}
