package org.webrtc;

import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in (see package-info): keeps its configuration, local tracks and both descriptions and
 * runs the offer/answer rules on its factory's signalling thread, calling its SdpObservers and its
 * Observer from there. Offers and answers are plain SDP texts written from the local tracks (and,
 * for an answer, from the remote offer's media sections); a remote description announces its
 * streams and tracks (a=msid and a=ssrc msid lines; a Plan B section without them is the
 * "default" stream). Host candidates are those of the UDP ports bound on this machine's IPv4
 * addresses. No packet is sent: the ICE connection is reported CHECKING and then CONNECTED once
 * both descriptions are set and a remote candidate is known.
 */
public class PeerConnection {
    static final String VIDEO_CODEC = "VP8";

    public enum IceConnectionState {
        NEW,
        CHECKING,
        CONNECTED,
        COMPLETED,
        FAILED,
        DISCONNECTED,
        CLOSED
    }

    public enum TlsCertPolicy {
        TLS_CERT_POLICY_SECURE,
        TLS_CERT_POLICY_INSECURE_NO_CHECK
    }

    public enum TcpCandidatePolicy {
        ENABLED,
        DISABLED
    }

    public enum BundlePolicy {
        BALANCED,
        MAXBUNDLE,
        MAXCOMPAT
    }

    public enum RtcpMuxPolicy {
        NEGOTIATE,
        REQUIRE
    }

    public enum ContinualGatheringPolicy {
        GATHER_ONCE,
        GATHER_CONTINUALLY
    }

    public enum KeyType {
        RSA,
        ECDSA
    }

    public enum SdpSemantics {
        PLAN_B,
        UNIFIED_PLAN
    }

    private enum SignalingState {
        STABLE,
        HAVE_LOCAL_OFFER,
        HAVE_REMOTE_OFFER;

        String text() {
            return name().toLowerCase(Locale.US).replace('_', '-');
        }
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;
        public final TlsCertPolicy tlsCertPolicy;

        private IceServer(List<String> urls, String username, String password, TlsCertPolicy tlsCertPolicy) {
            this.urls = urls;
            this.username = username;
            this.password = password;
            this.tlsCertPolicy = tlsCertPolicy;
        }

        public static Builder builder(String uri) {
            return new Builder(Collections.singletonList(uri));
        }

        @Override
        public String toString() {
            return urls + " [" + username + ":" + password + "] [" + tlsCertPolicy + "]";
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";
            private TlsCertPolicy tlsCertPolicy = TlsCertPolicy.TLS_CERT_POLICY_SECURE;

            private Builder(List<String> urls) {
                if (urls == null || urls.isEmpty()) {
                    throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
                }
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public Builder setTlsCertPolicy(TlsCertPolicy tlsCertPolicy) {
                this.tlsCertPolicy = tlsCertPolicy;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password, tlsCertPolicy);
            }
        }
    }

    /**
     * Only sdpSemantics, bundlePolicy and keyType change what this connection does. The ICE
     * servers and the TCP, RTCP mux, gathering, crypto and bitrate settings are kept but never
     * read, whereas WebRTC applies them.
     */
    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public KeyType keyType = KeyType.ECDSA;
        public SdpSemantics sdpSemantics = SdpSemantics.PLAN_B;
        public CryptoOptions cryptoOptions;
        public boolean suspendBelowMinBitrate;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /** Called on the factory's signalling thread. */
    public interface Observer {
        /**
         * Only these callbacks exist here. WebRTC's Observer also reports signalling and gathering
         * state changes, removed streams and tracks, data channels and renegotiation, and this
         * class raises none of those events.
         */
        void onIceConnectionChange(IceConnectionState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }

        default void onTrack(RtpTransceiver transceiver) {
        }
    }

    /** One media section of an SDP text. */
    private static final class Section {
        String kind;
        String port = "9";
        String proto = "UDP/TLS/RTP/SAVPF";
        String formats = "";
        String mid;
        String direction = "sendrecv";
        boolean hasCandidate;
        final List<String[]> msids = new ArrayList<>();
        final List<MediaStreamTrack> tracks = new ArrayList<>();
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final PeerConnectionFactory factory;
    private final RTCConfiguration config;
    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final List<RtpSender> senders = new ArrayList<>();
    private final Map<MediaStreamTrack, Long> ssrcs = new LinkedHashMap<>();
    private final Map<String, RtpReceiver> receivers = new LinkedHashMap<>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final List<DatagramSocket> sockets = new ArrayList<>();
    private final String iceUfrag = randomToken(4);
    private final String icePwd = randomToken(24);
    private final String cname = randomToken(16);
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private final String fingerprint;
    private int sessionVersion = 1;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private List<Section> remoteSections = Collections.emptyList();
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private boolean gathered;
    private int remoteCandidates;
    private boolean closed;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
        this.factory = factory;
        this.config = config;
        this.observer = observer;
        this.fingerprint = makeFingerprint(config.keyType);
    }

    public boolean addStream(MediaStream stream) {
        return factory.invoke(() -> {
            if (closed || config.sdpSemantics == SdpSemantics.UNIFIED_PLAN || localStreams.contains(stream)) {
                return false;
            }
            localStreams.add(stream);
            List<MediaStreamTrack> tracks = new ArrayList<>(stream.audioTracks);
            tracks.addAll(stream.videoTracks);
            for (MediaStreamTrack track : tracks) {
                senders.add(new RtpSender(track.id(), track, Collections.singletonList(stream.getId())));
            }
            return true;
        });
    }

    public void removeStream(MediaStream stream) {
        factory.invoke(() -> {
            if (localStreams.remove(stream)) {
                senders.removeIf(sender -> sender.streamIds.contains(stream.getId()));
            }
            return null;
        });
    }

    public RtpSender addTrack(MediaStreamTrack track) {
        return factory.invoke(() -> {
            if (track == null) {
                throw new NullPointerException("No MediaStreamTrack specified in addTrack.");
            }
            if (closed) {
                throw new IllegalStateException("C++ addTrack failed.");
            }
            List<String> streamIds = config.sdpSemantics == SdpSemantics.UNIFIED_PLAN
                    ? Collections.emptyList() : Collections.singletonList(UUID.randomUUID().toString());
            RtpSender sender = new RtpSender(track.id(), track, streamIds);
            senders.add(sender);
            return sender;
        });
    }

    public List<RtpSender> getSenders() {
        return factory.invoke(() -> new ArrayList<>(senders));
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        factory.post(() -> {
            if (closed) {
                return;
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER,
                    write(offerSections(constraints), true)));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        factory.post(() -> {
            if (closed) {
                return;
            }
            if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("PeerConnection cannot create an answer in a state other than have-remote-offer or have-local-pranswer.");
                return;
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER,
                    write(answerSections(), false)));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        factory.post(() -> {
            if (closed) {
                return;
            }
            if (sdp == null) {
                sdpObserver.onSetFailure("SessionDescription is NULL.");
                return;
            }
            boolean offer = sdp.type == SessionDescription.Type.OFFER;
            String prefix = "Failed to set local " + sdp.type.canonicalForm() + " sdp: ";
            List<Section> sections = parse(sdp.description);
            if (sections == null) {
                sdpObserver.onSetFailure(prefix + "Failed to parse SessionDescription.");
                return;
            }
            if (offer ? signalingState == SignalingState.HAVE_REMOTE_OFFER : signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onSetFailure(prefix + "Called in wrong state: " + signalingState.text());
                return;
            }
            // Only the number of media sections is compared here, whereas WebRTC also checks each
            // section's mid and media type against the offer. The same holds for the remote answer
            // check in setRemoteDescription.
            if (!offer && sections.size() != remoteSections.size()) {
                sdpObserver.onSetFailure(prefix + "The order of m-lines in answer doesn't match order in offer. Rejecting answer.");
                return;
            }
            localDescription = sdp;
            signalingState = offer ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE;
            sdpObserver.onSetSuccess();
            gather(sections);
            checkConnection();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        factory.post(() -> {
            if (closed) {
                return;
            }
            if (sdp == null) {
                sdpObserver.onSetFailure("SessionDescription is NULL.");
                return;
            }
            boolean offer = sdp.type == SessionDescription.Type.OFFER;
            String prefix = "Failed to set remote " + sdp.type.canonicalForm() + " sdp: ";
            List<Section> sections = parse(sdp.description);
            if (sections == null) {
                sdpObserver.onSetFailure(prefix + "Failed to parse SessionDescription.");
                return;
            }
            if (offer ? signalingState == SignalingState.HAVE_LOCAL_OFFER : signalingState != SignalingState.HAVE_LOCAL_OFFER) {
                sdpObserver.onSetFailure(prefix + "Called in wrong state: " + signalingState.text());
                return;
            }
            if (!offer && sections.size() != parse(localDescription.description).size()) {
                sdpObserver.onSetFailure(prefix + "The order of m-lines in answer doesn't match order in offer. Rejecting answer.");
                return;
            }
            remoteDescription = sdp;
            remoteSections = sections;
            signalingState = offer ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE;
            for (Section section : sections) {
                if (section.hasCandidate) {
                    remoteCandidates++;
                }
            }
            applyRemoteTracks(sections);
            sdpObserver.onSetSuccess();
            checkConnection();
        });
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        return factory.invoke(() -> {
            if (closed || remoteDescription == null || candidate == null || candidate.sdp == null) {
                return false;
            }
            // Any non-null candidate text is accepted here, unlike WebRTC, which parses it and
            // rejects text that is not a candidate line. Each accepted candidate only raises the
            // count that checkConnection needs.
            boolean known = candidate.sdpMLineIndex >= 0 && candidate.sdpMLineIndex < remoteSections.size();
            for (Section section : remoteSections) {
                known |= section.mid != null && section.mid.equals(candidate.sdpMid);
            }
            if (!known) {
                return false;
            }
            remoteCandidates++;
            checkConnection();
            return true;
        });
    }

    public void dispose() {
        factory.invoke(() -> {
            if (closed) {
                return null;
            }
            closed = true;
            iceConnectionState = IceConnectionState.CLOSED;
            for (DatagramSocket socket : sockets) {
                socket.close();
            }
            sockets.clear();
            for (MediaStream stream : localStreams) {
                List<MediaStreamTrack> tracks = new ArrayList<>(stream.audioTracks);
                tracks.addAll(stream.videoTracks);
                for (MediaStreamTrack track : tracks) {
                    stream.removeTrack(track);
                    track.dispose();
                }
            }
            localStreams.clear();
            senders.clear();
            for (RtpReceiver receiver : receivers.values()) {
                receiver.track().dispose();
            }
            receivers.clear();
            transceivers.clear();
            return null;
        });
    }

    private List<Section> offerSections(MediaConstraints constraints) {
        List<Section> sections = new ArrayList<>();
        boolean unified = config.sdpSemantics == SdpSemantics.UNIFIED_PLAN;
        for (String kind : new String[]{MediaStreamTrack.AUDIO_TRACK_KIND, MediaStreamTrack.VIDEO_TRACK_KIND}) {
            String receive = constraints == null ? null
                    : constraints.find(kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND) ? "OfferToReceiveAudio" : "OfferToReceiveVideo");
            List<MediaStreamTrack> tracks = new ArrayList<>();
            for (RtpSender sender : senders) {
                if (sender.track().kind().equals(kind)) {
                    tracks.add(sender.track());
                }
            }
            if (unified) {
                for (MediaStreamTrack track : tracks) {
                    Section section = newSection(kind, "sendrecv");
                    section.tracks.add(track);
                    sections.add(section);
                }
                if (tracks.isEmpty() && "true".equalsIgnoreCase(receive)) {
                    sections.add(newSection(kind, "recvonly"));
                }
            } else if (!tracks.isEmpty()) {
                Section section = newSection(kind, "false".equalsIgnoreCase(receive) ? "sendonly" : "sendrecv");
                section.tracks.addAll(tracks);
                sections.add(section);
            } else if ("true".equalsIgnoreCase(receive)) {
                sections.add(newSection(kind, "recvonly"));
            }
        }
        if (unified) {
            List<Section> ordered = new ArrayList<>();
            for (RtpSender sender : senders) {
                for (Section section : sections) {
                    if (section.tracks.contains(sender.track())) {
                        ordered.add(section);
                    }
                }
            }
            for (Section section : sections) {
                if (section.tracks.isEmpty()) {
                    ordered.add(section);
                }
            }
            sections = ordered;
            for (int i = 0; i < sections.size(); i++) {
                sections.get(i).mid = String.valueOf(i);
            }
        } else {
            for (Section section : sections) {
                section.mid = section.kind;
            }
        }
        return sections;
    }

    private List<Section> answerSections() {
        List<Section> sections = new ArrayList<>();
        List<RtpSender> unused = new ArrayList<>(senders);
        boolean unified = config.sdpSemantics == SdpSemantics.UNIFIED_PLAN;
        for (Section remote : remoteSections) {
            Section section = newSection(remote.kind, "inactive");
            section.mid = remote.mid;
            if (!remote.kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND) && !remote.kind.equals(MediaStreamTrack.VIDEO_TRACK_KIND)) {
                section.port = "0";
                section.proto = remote.proto;
                section.formats = remote.formats;
                sections.add(section);
                continue;
            }
            boolean remoteReceives = remote.direction.equals("sendrecv") || remote.direction.equals("recvonly");
            boolean remoteSends = remote.direction.equals("sendrecv") || remote.direction.equals("sendonly");
            if (remoteReceives) {
                for (RtpSender sender : new ArrayList<>(unused)) {
                    if (sender.track().kind().equals(remote.kind)) {
                        section.tracks.add(sender.track());
                        unused.remove(sender);
                        if (unified) {
                            break;
                        }
                    }
                }
            }
            boolean send = !section.tracks.isEmpty();
            section.direction = send && remoteSends ? "sendrecv" : send ? "sendonly" : remoteSends ? "recvonly" : "inactive";
            sections.add(section);
        }
        return sections;
    }

    private static Section newSection(String kind, String direction) {
        Section section = new Section();
        section.kind = kind;
        section.direction = direction;
        section.formats = kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND) ? "111" : "96";
        return section;
    }

    private String write(List<Section> sections, boolean offer) {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n");
        sdp.append("o=- ").append(sessionId).append(' ').append(sessionVersion++).append(" IN IP4 127.0.0.1\r\n");
        sdp.append("s=-\r\n");
        sdp.append("t=0 0\r\n");
        if (config.bundlePolicy != BundlePolicy.MAXCOMPAT && !sections.isEmpty()) {
            sdp.append("a=group:BUNDLE");
            for (Section section : sections) {
                if (!section.port.equals("0")) {
                    sdp.append(' ').append(section.mid);
                }
            }
            sdp.append("\r\n");
        }
        Set<String> streamIds = new java.util.LinkedHashSet<>();
        for (Section section : sections) {
            for (MediaStreamTrack track : section.tracks) {
                streamIds.addAll(streamIdsOf(track));
            }
        }
        sdp.append("a=msid-semantic: WMS");
        for (String streamId : streamIds) {
            sdp.append(' ').append(streamId);
        }
        sdp.append("\r\n");
        for (Section section : sections) {
            sdp.append("m=").append(section.kind).append(' ').append(section.port).append(' ')
                    .append(section.proto).append(' ').append(section.formats).append("\r\n");
            if (section.port.equals("0")) {
                sdp.append("a=mid:").append(section.mid).append("\r\n");
                continue;
            }
            sdp.append("c=IN IP4 0.0.0.0\r\n");
            sdp.append("a=rtcp:9 IN IP4 0.0.0.0\r\n");
            sdp.append("a=ice-ufrag:").append(iceUfrag).append("\r\n");
            sdp.append("a=ice-pwd:").append(icePwd).append("\r\n");
            sdp.append("a=ice-options:trickle\r\n");
            sdp.append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n");
            sdp.append("a=setup:").append(offer ? "actpass" : "active").append("\r\n");
            sdp.append("a=mid:").append(section.mid).append("\r\n");
            sdp.append("a=").append(section.direction).append("\r\n");
            boolean unified = config.sdpSemantics == SdpSemantics.UNIFIED_PLAN;
            if (unified) {
                for (MediaStreamTrack track : section.tracks) {
                    List<String> ids = streamIdsOf(track);
                    for (String streamId : ids.isEmpty() ? Collections.singletonList("-") : ids) {
                        sdp.append("a=msid:").append(streamId).append(' ').append(track.id()).append("\r\n");
                    }
                }
            }
            sdp.append("a=rtcp-mux\r\n");
            if (section.kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND)) {
                sdp.append("a=rtpmap:111 opus/48000/2\r\n");
                sdp.append("a=fmtp:111 minptime=10;useinbandfec=1\r\n");
            } else {
                sdp.append("a=rtpmap:96 ").append(VIDEO_CODEC).append("/90000\r\n");
            }
            for (MediaStreamTrack track : section.tracks) {
                // Masking keeps SSRCs in 31 bits, where WebRTC draws them from the full 32-bit
                // range.
                long ssrc = ssrcs.computeIfAbsent(track, t -> (long) (RANDOM.nextInt() & Integer.MAX_VALUE));
                sdp.append("a=ssrc:").append(ssrc).append(" cname:").append(cname).append("\r\n");
                List<String> ids = streamIdsOf(track);
                sdp.append("a=ssrc:").append(ssrc).append(" msid:").append(ids.isEmpty() ? "-" : ids.get(0))
                        .append(' ').append(track.id()).append("\r\n");
            }
        }
        return sdp.toString();
    }

    private List<String> streamIdsOf(MediaStreamTrack track) {
        for (RtpSender sender : senders) {
            if (sender.track() == track) {
                return sender.streamIds;
            }
        }
        return Collections.emptyList();
    }

    /** The media sections of an SDP text, or null when it is not one. */
    private static List<Section> parse(String sdp) {
        if (sdp == null || !sdp.startsWith("v=")) {
            return null;
        }
        List<Section> sections = new ArrayList<>();
        Section current = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                String[] parts = line.substring(2).trim().split(" ", 4);
                if (parts.length < 3) {
                    return null;
                }
                current = new Section();
                current.kind = parts[0];
                current.port = parts[1];
                current.proto = parts[2];
                current.formats = parts.length > 3 ? parts[3] : "";
                current.mid = String.valueOf(sections.size());
                sections.add(current);
            } else if (current == null) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                current.mid = line.substring(6).trim();
            } else if (line.equals("a=sendrecv") || line.equals("a=sendonly") || line.equals("a=recvonly") || line.equals("a=inactive")) {
                current.direction = line.substring(2);
            } else if (line.startsWith("a=candidate:")) {
                current.hasCandidate = true;
            } else if (line.startsWith("a=msid:")) {
                addMsid(current, line.substring(7).trim().split(" "));
            } else if (line.startsWith("a=ssrc:") && line.contains(" msid:")) {
                addMsid(current, line.substring(line.indexOf(" msid:") + 6).trim().split(" "));
            }
        }
        return sections;
    }

    private static void addMsid(Section section, String[] ids) {
        if (ids.length < 2) {
            return;
        }
        for (String[] known : section.msids) {
            if (known[0].equals(ids[0]) && known[1].equals(ids[1])) {
                return;
            }
        }
        section.msids.add(new String[]{ids[0], ids[1]});
    }

    /** Makes receivers, tracks and streams for what the remote side now sends, and tells the Observer. */
    private void applyRemoteTracks(List<Section> sections) {
        boolean unified = config.sdpSemantics == SdpSemantics.UNIFIED_PLAN;
        Set<String> current = new HashSet<>();
        List<MediaStream> newStreams = new ArrayList<>();
        List<RtpReceiver> newReceivers = new ArrayList<>();
        List<MediaStream[]> newReceiverStreams = new ArrayList<>();
        List<RtpTransceiver> newTransceivers = new ArrayList<>();
        for (Section section : sections) {
            boolean audio = section.kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND);
            boolean video = section.kind.equals(MediaStreamTrack.VIDEO_TRACK_KIND);
            boolean sends = section.direction.equals("sendrecv") || section.direction.equals("sendonly");
            if ((!audio && !video) || section.port.equals("0") || !sends) {
                continue;
            }
            List<List<String>> tracks = new ArrayList<>();
            if (unified) {
                List<String> streamIds = new ArrayList<>();
                String trackId = section.msids.isEmpty() ? UUID.randomUUID().toString() : section.msids.get(0)[1];
                for (String[] msid : section.msids) {
                    if (!msid[0].equals("-") && !streamIds.contains(msid[0])) {
                        streamIds.add(msid[0]);
                    }
                }
                List<String> entry = new ArrayList<>();
                entry.add("mid " + section.mid);
                entry.add(trackId);
                entry.addAll(streamIds);
                tracks.add(entry);
            } else if (section.msids.isEmpty()) {
                tracks.add(java.util.Arrays.asList("default " + section.kind, audio ? "defaulta0" : "defaultv0", "default"));
            } else {
                for (String[] msid : section.msids) {
                    tracks.add(java.util.Arrays.asList(msid[0] + " " + msid[1], msid[1], msid[0]));
                }
            }
            for (List<String> entry : tracks) {
                String key = entry.get(0);
                current.add(key);
                if (receivers.containsKey(key)) {
                    continue;
                }
                MediaStreamTrack track = audio ? new AudioTrack(entry.get(1)) : new VideoTrack(entry.get(1));
                RtpReceiver receiver = new RtpReceiver(UUID.randomUUID().toString(), track);
                receivers.put(key, receiver);
                List<MediaStream> streams = new ArrayList<>();
                for (String streamId : entry.subList(2, entry.size())) {
                    MediaStream stream = remoteStreams.get(streamId);
                    if (stream == null) {
                        stream = new MediaStream(streamId);
                        remoteStreams.put(streamId, stream);
                        newStreams.add(stream);
                    }
                    if (audio) {
                        stream.addTrack((AudioTrack) track);
                    } else {
                        stream.addTrack((VideoTrack) track);
                    }
                    streams.add(stream);
                }
                newReceivers.add(receiver);
                newReceiverStreams.add(streams.toArray(new MediaStream[0]));
                if (unified) {
                    RtpTransceiver transceiver = new RtpTransceiver(section.mid, receiver);
                    transceivers.add(transceiver);
                    newTransceivers.add(transceiver);
                }
            }
        }
        // Remote tracks that are gone, and streams left empty, are dropped here with no callback,
        // whereas WebRTC reports such removals to its Observer.
        for (String key : new ArrayList<>(receivers.keySet())) {
            if (!current.contains(key)) {
                MediaStreamTrack track = receivers.remove(key).track();
                for (MediaStream stream : new ArrayList<>(remoteStreams.values())) {
                    if (stream.removeTrack(track) && stream.audioTracks.isEmpty() && stream.videoTracks.isEmpty()) {
                        remoteStreams.remove(stream.getId());
                    }
                }
            }
        }
        if (unified) {
            for (int i = 0; i < newReceivers.size(); i++) {
                observer.onTrack(newTransceivers.get(i));
                observer.onAddTrack(newReceivers.get(i), newReceiverStreams.get(i));
            }
        } else {
            for (MediaStream stream : newStreams) {
                observer.onAddStream(stream);
            }
            for (int i = 0; i < newReceivers.size(); i++) {
                observer.onAddTrack(newReceivers.get(i), newReceiverStreams.get(i));
            }
        }
    }

    /** Binds a UDP port on each IPv4 address once and offers each as a host candidate. */
    private void gather(List<Section> sections) {
        // Only IPv4 UDP host candidates are made, all at once on this thread. Unlike WebRTC, no
        // STUN or TURN server is asked, and no TCP or IPv6 candidate is gathered.
        if (gathered || sections.isEmpty()) {
            return;
        }
        gathered = true;
        List<InetAddress> addresses = new ArrayList<>();
        List<InetAddress> loopback = new ArrayList<>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        (address.isLoopbackAddress() ? loopback : addresses).add(address);
                    }
                }
            }
        } catch (Exception e) {
            Logging.d("PeerConnection", "No network interfaces: " + e);
        }
        if (addresses.isEmpty()) {
            addresses = loopback;
        }
        int count = config.bundlePolicy == BundlePolicy.MAXBUNDLE ? 1 : sections.size();
        for (int index = 0; index < count; index++) {
            Section section = sections.get(index);
            for (int i = 0; i < addresses.size(); i++) {
                InetAddress address = addresses.get(i);
                DatagramSocket socket;
                try {
                    socket = new DatagramSocket(new InetSocketAddress(address, 0));
                } catch (Exception e) {
                    continue;
                }
                sockets.add(socket);
                long priority = (126L << 24) | ((long) (65535 - i) << 8) | 255;
                String candidate = "candidate:" + (address.getHostAddress().hashCode() & Integer.MAX_VALUE) + " 1 udp "
                        + priority + " " + address.getHostAddress() + " " + socket.getLocalPort()
                        + " typ host generation 0 ufrag " + iceUfrag + " network-id " + (i + 1);
                observer.onIceCandidate(new IceCandidate(section.mid, index, candidate));
            }
        }
    }

    private void checkConnection() {
        if (iceConnectionState == IceConnectionState.NEW && localDescription != null && remoteDescription != null
                && signalingState == SignalingState.STABLE && remoteCandidates > 0) {
            iceConnectionState = IceConnectionState.CHECKING;
            observer.onIceConnectionChange(iceConnectionState);
            iceConnectionState = IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(iceConnectionState);
        }
    }

    private static String randomToken(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) {
            token.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return token.toString();
    }

    /** The SHA-256 of a key made for this connection, in the SDP fingerprint form. */
    private static String makeFingerprint(KeyType keyType) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(keyType == KeyType.RSA ? "RSA" : "EC");
            generator.initialize(keyType == KeyType.RSA ? 1024 : 256);
            // The hash covers the encoded public key only, while WebRTC's fingerprint is the hash
            // of its DTLS certificate, so this one matches no certificate.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(generator.generateKeyPair().getPublic().getEncoded());
            StringBuilder text = new StringBuilder();
            for (byte b : digest) {
                if (text.length() > 0) {
                    text.append(':');
                }
                text.append(String.format(Locale.US, "%02X", b));
            }
            return text.toString();
        } catch (Exception e) {
            throw new IllegalStateException("Failed to generate the connection certificate key", e);
        }
    }
}
