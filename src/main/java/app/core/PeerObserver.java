/*
 * Logs WebRTC peer-connection callbacks through AppLogger. Each line is prefixed with a tag naming
 * the concrete subclass and the caller's label, so several connections can be told apart in one
 * log.
 */
package app.core;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;

/**
 * A PeerConnection.Observer whose callbacks only log; subclasses override what they need and may
 * call super.
 */
public class PeerObserver implements PeerConnection.Observer {
    public String tag;

    public PeerObserver(String logTag) {
        // getClass() is the runtime subclass, not PeerObserver. For an anonymous subclass the
        // canonical name is null, and the tag then starts with the text "null".
        this.tag = this.getClass().getCanonicalName() + " " + logTag;
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
        AppLogger.log(tag + " onIceConnectionChange " + newState, null);
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        AppLogger.log(tag + " onIceCandidate " + candidate, null);
    }

    @Override
    public void onAddStream(MediaStream stream) {
        AppLogger.log(tag + " onAddStream " + stream.getId(), null);
    }

    @Override
    public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        // Logs only how many streams the track belongs to, e.g. "... onAddTrack 1".
        AppLogger.log(tag + " onAddTrack " + mediaStreams.length, null);
    }

    @Override
    public void onTrack(RtpTransceiver transceiver) {
        AppLogger.log(tag + " onTrack", null);
    }
}
