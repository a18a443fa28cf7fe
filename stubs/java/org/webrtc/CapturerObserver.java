package org.webrtc;

/** Stand-in (see package-info): told by a capturer when capture starts and stops. */
public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();
}
