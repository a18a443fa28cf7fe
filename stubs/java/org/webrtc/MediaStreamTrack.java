package org.webrtc;

/** Stand-in (see package-info): a track with its id, kind and enabled state; it carries no media. */
public abstract class MediaStreamTrack {
    public static final String AUDIO_TRACK_KIND = "audio";
    public static final String VIDEO_TRACK_KIND = "video";

    private final String id;
    private boolean enabled = true;
    private boolean disposed;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        checkTrackExists();
        return id;
    }

    public abstract String kind();

    public boolean enabled() {
        checkTrackExists();
        return enabled;
    }

    /**
     * Always returns true here, while WebRTC returns its native track's result.
     */
    public boolean setEnabled(boolean enable) {
        checkTrackExists();
        enabled = enable;
        return true;
    }

    public void dispose() {
        checkTrackExists();
        disposed = true;
    }

    void checkTrackExists() {
        if (disposed) {
            throw new IllegalStateException("MediaStreamTrack has been disposed.");
        }
    }
}
