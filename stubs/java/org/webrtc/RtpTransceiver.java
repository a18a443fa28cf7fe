package org.webrtc;

/** Stand-in (see package-info): one media section's sender and receiver. */
public class RtpTransceiver {
    final String mid;
    private final RtpReceiver receiver;

    RtpTransceiver(String mid, RtpReceiver receiver) {
        this.mid = mid;
        this.receiver = receiver;
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }
}
