package org.webrtc;

/** Stand-in (see package-info): something a video track can be shown on. */
public interface VideoSink {
}
