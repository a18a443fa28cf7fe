package org.webrtc;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in (see package-info): keeps its settings and names the one video codec that the
 * stand-in PeerConnection writes into its SDP.
 */
public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    private final List<String> hardwareVendorPrefixes;
    private final EglBase.Context eglContext;
    private final boolean enableIntelVp8Encoder;
    private final boolean enableH264HighProfile;

    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
        this(Collections.emptyList(), eglContext, enableIntelVp8Encoder, enableH264HighProfile);
    }

    public DefaultVideoEncoderFactory(List<String> hardwareVendorPrefixes, EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
        this.hardwareVendorPrefixes = hardwareVendorPrefixes;
        this.eglContext = eglContext;
        this.enableIntelVp8Encoder = enableIntelVp8Encoder;
        this.enableH264HighProfile = enableH264HighProfile;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        // Always this one codec, whatever the settings; WebRTC's lists every supported encoder and
        // honours these flags.
        return new VideoCodecInfo[]{new VideoCodecInfo(PeerConnection.VIDEO_CODEC, Collections.emptyMap())};
    }
}
