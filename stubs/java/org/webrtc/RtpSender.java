package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** Stand-in (see package-info): sends a local track; keeps its frame encryption key. */
public class RtpSender {
    private final String id;
    private final MediaStreamTrack track;
    final List<String> streamIds;
    private int e2eeAlgorithm;
    private byte[] e2eeKey;

    RtpSender(String id, MediaStreamTrack track, List<String> streamIds) {
        this.id = id;
        this.track = track;
        this.streamIds = new ArrayList<>(streamIds);
    }

    public String id() {
        return id;
    }

    public MediaStreamTrack track() {
        return track;
    }

    public void enableE2EE(int algorithm, byte[] key) {
        this.e2eeAlgorithm = algorithm;
        this.e2eeKey = key == null ? null : key.clone();
    }
}
