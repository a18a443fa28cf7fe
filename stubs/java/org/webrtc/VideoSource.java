package org.webrtc;

/** Stand-in (see package-info): a video source that knows whether its capturer is running. */
public class VideoSource {
    private final boolean isScreencast;
    private boolean capturing;
    private boolean disposed;
    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            // Only records the flag; WebRTC's also tells the native source it is live.
            capturing = success;
        }

        @Override
        public void onCapturerStopped() {
            capturing = false;
        }
    };

    VideoSource(boolean isScreencast) {
        this.isScreencast = isScreencast;
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void dispose() {
        if (disposed) {
            throw new IllegalStateException("MediaSource has been disposed.");
        }
        disposed = true;
        capturing = false;
    }
}
