package app.core;

import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.util.Clock;

/**
 * Tracks the progression of media time.
 */
public final class ScaledTimeTracker implements ValueHolder {

    public final Clock clock;

    /**
     * While running, media time is accumulatedTime plus clock time since startTime, scaled by
     * speed. While stopped, it is accumulatedTime alone.
     */
    public boolean running;
    public long startTime;
    public long accumulatedTime;
    public PlaybackParameters speed;

    public ScaledTimeTracker(Clock clock) {
        this.clock = clock;
        this.speed = PlaybackParameters.DEFAULT;
    }

    /**
     * Get the currently active playback parameters.
     */
    @Override
    public PlaybackParameters get() {
        return speed;
    }

    /**
     * Starts tracking the progression of media time. Has no effect if already started.
     */
    public void start() {
        if (!running) {
            startTime = clock.elapsedRealtime();
            running = true;
        }
    }

    public void setPosition(long timestamp) {
        accumulatedTime = timestamp;
        if (running) {
            // Restarting startTime keeps earlier elapsed time from being counted again on top of
            // the new position.
            startTime = clock.elapsedRealtime();
        }
    }

    /**
     * Stops tracking the progression of media time. Has no effect if already stopped.
     */
    public void stop() {
        if (running) {
            // Freezes the current media time into accumulatedTime, so it stays fixed while
            // stopped.
            setPosition(getTimestamp());
            running = false;
        }
    }

    /**
     * Returns the current media time.
     */
    @Override
    public long getTimestamp() {
        long timeSinceUpdate = accumulatedTime;
        if (running) {
            long elapsedSinceStartOfUpdate = clock.elapsedRealtime() - startTime;
            PlaybackParameters speed = this.speed;
            // At speed 1.0 the scaling step is skipped.
            if (speed.speed == 1.0f) {
                timeSinceUpdate += Util.msToUs(elapsedSinceStartOfUpdate);
            } else {
                timeSinceUpdate += speed.getMediaTimeUsForPlayoutTimeMs(elapsedSinceStartOfUpdate);
            }
        }
        return timeSinceUpdate;
    }

    /**
     * Called when the current playback parameters are changed. The media time should be tracked at the
     * new speed when it moves.
     */
    @Override
    public void set(PlaybackParameters speed) {
        if (running) {
            // Make sure to store the timestamp at the old speed before changing it.
            setPosition(getTimestamp());
        }
        this.speed = speed;
    }
}
