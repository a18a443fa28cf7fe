package org.webrtc;

/** Stand-in (see package-info): a camera capturer that can switch to the next camera. */
public interface CameraVideoCapturer extends VideoCapturer {
    /** Camera events; the capturer keeps the handler it was made with. */
    interface CameraEventsHandler {
    }

    /** Told the result of switchCamera. */
    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);
}
