/**
 * Stand-in for the WebRTC Android SDK (org.webrtc). The app calls members that no served WebRTC
 * build has (RtpSender/RtpReceiver.enableE2EE, a DefaultVideoEncoderFactory with a vendor list)
 * and the media engine is native, so this package holds only the classes and members that the app
 * calls, in plain Java, with no media: no capture, no encoding, no rendering, no network transport.
 * Descriptions, candidates, constraints, configurations and track states are held for real.
 * A PeerConnection writes a plain SDP text for its offers and answers from its tracks, reads the
 * remote one to announce the remote streams and tracks, offers host candidates for the ports it
 * binds, and reports its ICE connection as connected once both descriptions are set and a remote
 * candidate is known (in the remote SDP or through addIceCandidate); no packet is sent.
 */
package org.webrtc;
