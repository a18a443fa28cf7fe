package org.webrtc;

/** Stand-in (see package-info): an audio source made with constraints; it records nothing. */
public class AudioSource {
    private final MediaConstraints constraints;
    private boolean disposed;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }

    public void dispose() {
        if (disposed) {
            throw new IllegalStateException("MediaSource has been disposed.");
        }
        disposed = true;
    }
}
