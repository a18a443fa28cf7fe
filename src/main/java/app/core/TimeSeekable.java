package app.core;

public interface TimeSeekable extends StateMachine<SeekState, SeekEvent, SeekOption> {

    /**
     * The time is in microseconds.
     */
    void seekTo(long timeUs);

}
