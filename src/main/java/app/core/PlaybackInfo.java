/*
 * Holds one immutable snapshot of player state, built through the constructor or createDummy and
 * changed only by the copyWith methods. Each copy method returns a new instance with the named
 * fields replaced and every other field passed through. Three position fields, bufferedPositionUs,
 * totalBufferedDurationUs and positionUs, are volatile and non-final, so they can be written in
 * place with writes visible to other threads. Each copy reads those three at the moment it is
 * made, so later writes to the original do not reach the copy.
 */
package app.core;

import com.google.android.exoplayer2.trackselection.TrackSelectorResult;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.MediaPeriodId;

public final class PlaybackInfo {

    /**
     * One MediaPeriodId wrapping a fresh Object, shared by every dummy info as both periodId and
     * loadingPeriodId and returned by getDummyPeriodId, so identity checks against it hold.
     */
    public static final MediaPeriodId DUMMY_PERIOD_ID =
            new MediaPeriodId(new Object());

    /**
     * Final state fields; adding one means extending the constructor, createDummy and all nine
     * copy methods, each of which passes every argument explicitly.
     */
    public final Timeline timeline;
    public final MediaPeriodId periodId;
    public final long requestedPositionUs;
    /**
     * playbackState and bufferedState are plain ints with no range checks here; createDummy uses 1
     * and 0.
     */
    public final int playbackState;
    public final PlaybackException playbackError;
    public final boolean isLoading;
    public final TrackGroupArray trackGroups;
    public final TrackSelectorResult trackSelectorResult;
    public final MediaPeriodId loadingPeriodId;
    public final boolean isTracksSelected;
    public final int bufferedState;
    public final PlaybackParameters playbackParameters;
    public final boolean isOffloaded;

    /**
     * Not final, so these may be rewritten on an existing instance; volatile makes each write
     * visible to other threads, though the three are not updated together atomically.
     */
    public volatile long bufferedPositionUs;
    public volatile long totalBufferedDurationUs;
    public volatile long positionUs;

    /**
     * Stores all 16 values as given with no checks; requestedPositionUs is third while the other
     * three longs come near the end, so argument order must be matched by hand, since the compiler
     * cannot catch two swapped longs.
     */
    public PlaybackInfo(
                        Timeline timeline,
                        MediaPeriodId periodId,
                        long requestedPositionUs,
                        int playbackState,
                        PlaybackException playbackError,
                        boolean isLoading,
                        TrackGroupArray trackGroups,
                        TrackSelectorResult trackSelectorResult,
                        MediaPeriodId loadingPeriodId,
                        boolean isTracksSelected,
                        int bufferedState,
                        PlaybackParameters playbackParameters,
                        long bufferedPositionUs,
                        long totalBufferedDurationUs,
                        long positionUs,
                        boolean isOffloaded) {
        this.timeline = timeline;
        this.periodId = periodId;
        this.requestedPositionUs = requestedPositionUs;
        this.playbackState = playbackState;
        this.playbackError = playbackError;
        this.isLoading = isLoading;
        this.trackGroups = trackGroups;
        this.trackSelectorResult = trackSelectorResult;
        this.loadingPeriodId = loadingPeriodId;
        this.isTracksSelected = isTracksSelected;
        this.bufferedState = bufferedState;
        this.playbackParameters = playbackParameters;
        this.bufferedPositionUs = bufferedPositionUs;
        this.totalBufferedDurationUs = totalBufferedDurationUs;
        this.positionUs = positionUs;
        this.isOffloaded = isOffloaded;
    }

    /** Returns dummy playback info. */
    public static PlaybackInfo createDummy(TrackSelectorResult emptyTrackSelectorResult) {
        // Only the track selector result comes from the caller. Everything else is fixed: empty
        // timeline and track groups, the shared dummy id for both period ids, no error, not
        // loading, tracks not selected, zero positions and default parameters. requestedPositionUs
        // is Long.MIN_VALUE + 1 rather than 0.
        return new PlaybackInfo(
                Timeline.EMPTY,
                DUMMY_PERIOD_ID,
                /* requestedPositionUs= */ -9223372036854775807L,
                /* playbackState= */ 1,
                /* playbackError= */ null,
                /* isLoading= */ false,
                TrackGroupArray.EMPTY,
                emptyTrackSelectorResult,
                DUMMY_PERIOD_ID,
                /* isTracksSelected= */ false,
                /* bufferedState= */ 0,
                PlaybackParameters.DEFAULT,
                /* bufferedPositionUs= */ 0,
                /* totalBufferedDurationUs= */ 0,
                /* positionUs= */ 0,
                /* isOffloaded= */ false);
    }

    /** Returns the dummy period id. */
    public static MediaPeriodId getDummyPeriodId() {
        // Returns the same instance on every call.
        return DUMMY_PERIOD_ID;
    }

    /** Sets the playback error. */
    public PlaybackInfo copyWithPlaybackError(PlaybackException playbackError) {
        // Passing null clears the error; the volatile positions are copied as they read now.
        return new PlaybackInfo(
                timeline,
                periodId,
                requestedPositionUs,
                playbackState,
                playbackError,
                isLoading,
                trackGroups,
                trackSelectorResult,
                loadingPeriodId,
                isTracksSelected,
                bufferedState,
                playbackParameters,
                bufferedPositionUs,
                totalBufferedDurationUs,
                positionUs,
                isOffloaded);
    }

    /** Sets the 'is loading' flag. */
    public PlaybackInfo copyWithIsLoading(boolean isLoading) {
        // loadingPeriodId is kept, so only the flag changes.
        return new PlaybackInfo(
                timeline,
                periodId,
                requestedPositionUs,
                playbackState,
                playbackError,
                isLoading,
                trackGroups,
                trackSelectorResult,
                loadingPeriodId,
                isTracksSelected,
                bufferedState,
                playbackParameters,
                bufferedPositionUs,
                totalBufferedDurationUs,
                positionUs,
                isOffloaded);
    }

    /** Sets the playback parameters. */
    public PlaybackInfo copyWithPlaybackParameters(PlaybackParameters playbackParameters) {
        // Only the parameters differ; playback state and positions carry over.
        return new PlaybackInfo(
                timeline,
                periodId,
                requestedPositionUs,
                playbackState,
                playbackError,
                isLoading,
                trackGroups,
                trackSelectorResult,
                loadingPeriodId,
                isTracksSelected,
                bufferedState,
                playbackParameters,
                bufferedPositionUs,
                totalBufferedDurationUs,
                positionUs,
                isOffloaded);
    }

    /** Sets the period id, positions, track groups and track selector result. */
    public PlaybackInfo copyWithNewPosition(
                                            MediaPeriodId periodId,
                                            long positionUs,
                                            long requestedPositionUs,
                                            long totalBufferedDurationUs,
                                            TrackGroupArray trackGroups,
                                            TrackSelectorResult trackSelectorResult) {
        // The parameter order differs from the constructor's, where requestedPositionUs is third.
        // bufferedPositionUs is not a parameter, so it carries over from this instance. For
        // example, copyWithNewPosition(id, 5000, 4000, 1000, g, r) sets positionUs 5000,
        // requestedPositionUs 4000 and totalBufferedDurationUs 1000, while timeline, state and
        // loading fields stay unchanged.
        return new PlaybackInfo(
                timeline,
                periodId,
                requestedPositionUs,
                playbackState,
                playbackError,
                isLoading,
                trackGroups,
                trackSelectorResult,
                loadingPeriodId,
                isTracksSelected,
                bufferedState,
                playbackParameters,
                bufferedPositionUs,
                totalBufferedDurationUs,
                positionUs,
                isOffloaded);
    }

    /** Sets the playback state. */
    public PlaybackInfo copyWithPlaybackState(int playbackState) {
        // Any int is accepted; the error and loading flag are left as they are.
        return new PlaybackInfo(
                timeline,
                periodId,
                requestedPositionUs,
                playbackState,
                playbackError,
                isLoading,
                trackGroups,
                trackSelectorResult,
                loadingPeriodId,
                isTracksSelected,
                bufferedState,
                playbackParameters,
                bufferedPositionUs,
                totalBufferedDurationUs,
                positionUs,
                isOffloaded);
    }

    /** Sets the loading period id. */
    public PlaybackInfo copyWithLoadingPeriodId(MediaPeriodId loadingPeriodId) {
        // Only the loading id changes; periodId stays, so the two can name different periods.
        return new PlaybackInfo(
                timeline,
                periodId,
                requestedPositionUs,
                playbackState,
                playbackError,
                isLoading,
                trackGroups,
                trackSelectorResult,
                loadingPeriodId,
                isTracksSelected,
                bufferedState,
                playbackParameters,
                bufferedPositionUs,
                totalBufferedDurationUs,
                positionUs,
                isOffloaded);
    }

    /** Sets the offloaded state. */
    public PlaybackInfo copyWithOffloaded(boolean isOffloaded) {
        // Only isOffloaded changes; positions carry over as currently read.
        return new PlaybackInfo(
                timeline,
                periodId,
                requestedPositionUs,
                playbackState,
                playbackError,
                isLoading,
                trackGroups,
                trackSelectorResult,
                loadingPeriodId,
                isTracksSelected,
                bufferedState,
                playbackParameters,
                bufferedPositionUs,
                totalBufferedDurationUs,
                positionUs,
                isOffloaded);
    }

    /** Sets the timeline. */
    public PlaybackInfo copyWithTimeline(Timeline timeline) {
        // Only the timeline is replaced; periodId and positions are kept as they are.
        return new PlaybackInfo(
                timeline,
                periodId,
                requestedPositionUs,
                playbackState,
                playbackError,
                isLoading,
                trackGroups,
                trackSelectorResult,
                loadingPeriodId,
                isTracksSelected,
                bufferedState,
                playbackParameters,
                bufferedPositionUs,
                totalBufferedDurationUs,
                positionUs,
                isOffloaded);
    }

    /** Sets the tracks-selected flag and the buffered state. */
    public PlaybackInfo copyWithBufferedState(boolean isTracksSelected, int bufferedState) {
        // Sets both together; no other copy method changes either field, so this is the only way
        // to alter them after construction.
        return new PlaybackInfo(
                timeline,
                periodId,
                requestedPositionUs,
                playbackState,
                playbackError,
                isLoading,
                trackGroups,
                trackSelectorResult,
                loadingPeriodId,
                isTracksSelected,
                bufferedState,
                playbackParameters,
                bufferedPositionUs,
                totalBufferedDurationUs,
                positionUs,
                isOffloaded);
    }
}
