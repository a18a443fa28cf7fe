package org.webrtc;

/** Stand-in (see package-info): names the video codecs that can be decoded. */
public interface VideoDecoderFactory {
    VideoCodecInfo[] getSupportedCodecs();
}
