package org.webrtc;

/** Stand-in (see package-info): receives a remote track; keeps its frame decryption key. */
public class RtpReceiver {
    private final String id;
    private final MediaStreamTrack track;
    private int e2eeAlgorithm;
    private byte[] e2eeKey;

    RtpReceiver(String id, MediaStreamTrack track) {
        this.id = id;
        this.track = track;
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
