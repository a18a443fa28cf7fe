package org.webrtc;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in (see package-info): a camera capturer that keeps its camera, format and running state
 * and tells its observer; no camera is opened and no frame is made.
 */
class Camera1Capturer implements CameraVideoCapturer {
    private final CameraEnumerator enumerator;
    private final CameraEventsHandler eventsHandler;
    private String cameraName;
    private CapturerObserver capturerObserver;
    private boolean capturing;
    private int width;
    private int height;
    private int framerate;

    Camera1Capturer(CameraEnumerator enumerator, String cameraName, CameraEventsHandler eventsHandler) {
        List<String> names = Arrays.asList(enumerator.getDeviceNames());
        if (!names.contains(cameraName)) {
            throw new IllegalArgumentException("Camera name " + cameraName + " does not match any known camera device.");
        }
        this.enumerator = enumerator;
        this.cameraName = cameraName;
        this.eventsHandler = eventsHandler;
    }

    @Override
    public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        if (capturerObserver == null) {
            throw new IllegalStateException("CameraCapturer must be initialized before calling startCapture.");
        }
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        if (!capturing) {
            capturing = true;
            // Reported at once on the calling thread, with success always true and no camera
            // opened, unlike WebRTC, which reports after opening the camera on its camera thread.
            capturerObserver.onCapturerStarted(true);
        }
    }

    @Override
    public synchronized void stopCapture() throws InterruptedException {
        if (capturing) {
            capturing = false;
            capturerObserver.onCapturerStopped();
        }
    }

    @Override
    public synchronized void switchCamera(CameraSwitchHandler switchEventsHandler) {
        String[] names = enumerator.getDeviceNames();
        if (names.length < 2) {
            if (switchEventsHandler != null) {
                switchEventsHandler.onCameraSwitchError("No camera to switch to.");
            }
            return;
        }
        int index = Arrays.asList(names).indexOf(cameraName);
        cameraName = names[(index + 1) % names.length];
        if (switchEventsHandler != null) {
            // Told at once on the calling thread; WebRTC reports a switch from its camera thread.
            switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(cameraName));
        }
    }

    @Override
    public void dispose() {
        try {
            stopCapture();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
