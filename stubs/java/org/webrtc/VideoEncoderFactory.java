package org.webrtc;

/** Stand-in (see package-info): names the video codecs that can be encoded. */
public interface VideoEncoderFactory {
    VideoCodecInfo[] getSupportedCodecs();
}
