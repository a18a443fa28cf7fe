/*
 * Carries out control requests on an ExoPlayer Player: repeat mode, play-when-ready, shuffle,
 * direct seeks, window skips and fixed-step seeks. Each method that acts on the player returns
 * true afterwards. The two increments come from the constructors or the deprecated setters. They
 * decide what isOnline and isConnected report, and they set the step sizes that isDeleted and
 * isPinned pass to seekBy. seekState is one Timeline.Window that isMuted and isStarred reuse as
 * scratch space.
 */
package app.core;

import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Player;

public class SeekController implements ChatStateHandler {
	public final Timeline.Window seekState;
	public long forwardIncrementMs;
	public long backIncrementMs;

	public SeekController() {
		// Defaults: a 15000 ms forward step and a 5000 ms back step.
		this(15000L, 5000L);
	}

	public SeekController(long maxFileSizeMs, long mergeRadiusMs) {
		this.forwardIncrementMs = maxFileSizeMs;
		this.backIncrementMs = mergeRadiusMs;
		this.seekState = new Timeline.Window();
	}

	@Override
	public boolean shouldRetry(Player chatThread, int repeatMode) {
		chatThread.setRepeatMode(repeatMode);
		return true;
	}

	@Override
	public boolean setArchived(Player chatThread, boolean playWhenReady) {
		chatThread.setPlayWhenReady(playWhenReady);
		return true;
	}

	@Override
	public boolean setMuted(Player chatThread, boolean muted) {
		chatThread.setShuffleModeEnabled(muted);
		return true;
	}

	@Override
	public boolean isOnline() {
		// A forward increment of 0 or less makes isDeleted skip its seek.
		return forwardIncrementMs > 0;
	}

	@Override
	public boolean isConnected() {
		// A back increment of 0 or less makes isPinned skip its seek.
		return backIncrementMs > 0;
	}

	/**
	 * Moves to the next window when one exists and the position is within 3000 ms, or when the
	 * window is dynamic and not seekable. Otherwise it restarts the current window at 0.
	 */
	@Override
	public boolean isMuted(Player chatThread) {
		Timeline timeline = chatThread.getCurrentTimeline();
		// On an empty timeline or during an ad nothing moves, but true is still returned.
		if (!timeline.isEmpty() && !chatThread.isPlayingAd()) {
			int windowIndex = chatThread.getCurrentWindowIndex();
			// Overwrites the shared seekState with the current window's flags, which the check
			// below reads.
			timeline.getWindow(windowIndex, seekState);
			int nextWindowIndex = chatThread.getNextWindowIndex();
			if (nextWindowIndex != -1) {
				if (chatThread.getCurrentPosition() <= 3000L) {
					chatThread.seekTo(nextWindowIndex, -9223372036854775807L);
					return true;
				}
				if (seekState.isDynamic && !seekState.isSeekable) {
					chatThread.seekTo(nextWindowIndex, -9223372036854775807L);
					return true;
				}
			}
			chatThread.seekTo(windowIndex, 0L);
		}
		return true;
	}

	@Override
	public boolean isStarred(Player chatThread) {
		Timeline timeline = chatThread.getCurrentTimeline();
		if (!timeline.isEmpty() && !chatThread.isPlayingAd()) {
			int windowIndex = chatThread.getCurrentWindowIndex();
			int prevWindowIndex = chatThread.getPreviousWindowIndex();
			// Goes to the previous window if one exists; with none, only a live window is sent
			// back to its own start value, and otherwise nothing moves.
			if (prevWindowIndex != -1) {
				chatThread.seekTo(prevWindowIndex, -9223372036854775807L);
			} else if (timeline.getWindow(windowIndex, seekState).isLive) {
				chatThread.seekTo(windowIndex, -9223372036854775807L);
			}
		}
		return true;
	}

	@Override
	public boolean isScheduled(Player chatThread, int windowIndex, long positionMs) {
		chatThread.seekTo(windowIndex, positionMs);
		return true;
	}

	@Override
	public boolean isPinned(Player chatThread) {
		// Rewinds only while playing, so a paused player stays where it is.
		if (isConnected() && chatThread.isPlaying()) {
			seekBy(chatThread, -backIncrementMs);
		}
		return true;
	}

	@Override
	public boolean isDeleted(Player chatThread) {
		if (isOnline() && chatThread.isPlaying()) {
			seekBy(chatThread, forwardIncrementMs);
		}
		return true;
	}

	/**
	 * Example: at 4000 ms a 5000 ms rewind gives -1000, clamped to 0; at 58000 ms of 60000 a 15000
	 * ms step gives 73000, clamped to 60000. When the duration equals -9223372036854775807, only
	 * the lower bound applies.
	 */
	public static void seekBy(Player chatThread, long offsetMs) {
		long position = chatThread.getCurrentPosition() + offsetMs;
		long duration = chatThread.getDuration();
		if (duration != -9223372036854775807L) {
			position = Math.min(position, duration);
		}
		position = Math.max(position, 0L);
		chatThread.seekTo(chatThread.getCurrentWindowIndex(), position);
	}

	@Deprecated
	public void setForwardIncrementMs(long forwardIncrementMs) {
		this.forwardIncrementMs = forwardIncrementMs;
	}

	@Deprecated
	public void setBackIncrementMs(long backIncrementMs) {
		this.backIncrementMs = backIncrementMs;
	}
}
