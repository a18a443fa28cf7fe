/*
 * Contract for pausing, resuming and clearing a playback job and querying its state.
 */
package app.core;

public interface PlaybackControl {
    boolean isCompleted();

    boolean contains(PlaybackControl playbackControl);

    void clear();

    void resume();

    boolean isRunning();

    boolean isPaused();

    void pause();

    boolean isStopped();
}
