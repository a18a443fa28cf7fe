/*
 * Lacks WebRTC's changeCaptureFormat and isScreencast.
 */
package org.webrtc;

import android.content.Context;

/** Stand-in (see package-info): a video capturer. */
public interface VideoCapturer {
    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();
}
