package org.webrtc.audio;

/** Stand-in (see package-info): an audio device module. */
public interface AudioDeviceModule {
    void release();
}
