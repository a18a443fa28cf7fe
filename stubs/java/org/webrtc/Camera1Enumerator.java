package org.webrtc;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in (see package-info): names the cameras that android.hardware.Camera reports, in the
 * form "Camera 1, Facing front, Orientation 270"; its capturers open no camera.
 */
public class Camera1Enumerator implements CameraEnumerator {
    private final boolean captureToTexture;

    public Camera1Enumerator(boolean captureToTexture) {
        this.captureToTexture = captureToTexture;
    }

    @Override
    public String[] getDeviceNames() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            try {
                Camera.getCameraInfo(i, info);
            } catch (RuntimeException e) {
                continue;
            }
            String facing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back";
            names.add("Camera " + i + ", Facing " + facing + ", Orientation " + info.orientation);
        }
        return names.toArray(new String[0]);
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        Camera.CameraInfo info = getCameraInfo(deviceName);
        // An unknown name gives false here, unlike WebRTC, whose name lookup throws
        // IllegalArgumentException.
        return info != null && info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Camera1Capturer(this, deviceName, eventsHandler);
    }

    private static Camera.CameraInfo getCameraInfo(String deviceName) {
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            // Matches by the "Camera i," prefix only; WebRTC compares the whole name.
            if (deviceName.startsWith("Camera " + i + ",")) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                return info;
            }
        }
        return null;
    }
}
