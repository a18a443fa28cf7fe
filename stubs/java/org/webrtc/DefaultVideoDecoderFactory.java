package org.webrtc;

import java.util.Collections;

/**
 * Stand-in (see package-info): names the one video codec that the stand-in PeerConnection writes
 * into its SDP.
 */
public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    private final EglBase.Context eglContext;

    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
        this.eglContext = eglContext;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        // One codec only; WebRTC's lists every supported codec.
        return new VideoCodecInfo[]{new VideoCodecInfo(PeerConnection.VIDEO_CODEC, Collections.emptyMap())};
    }
}
