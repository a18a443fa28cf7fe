/*
 * Wraps a socket.io signalling connection for WebRTC calls through a selective forwarding server,
 * and also sends call invitations over XMPP. Callers fill in the room, meeting, password, URL and
 * token with configure, then call connect. connect opens the socket with the token in the query
 * and registers one handler per inbound event. Each handler parses the first argument as JSON and
 * passes it to the SignallingEvents listener, with a boolean marking the producer or consumer
 * side. Outbound methods build small JSON objects and emit them on the socket that connect
 * created. One shared instance is kept through getInstance, and participants tracks remote peers
 * by callID.
 */
package in.nic.gimkerala.webrtc;

import android.util.Base64;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.XMPP.Protocols.GIMXMPPConnection;
import in.nic.gimkerala.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.core.AppLogger;
import app.core.KeyPairHolder;
import app.core.PreferenceStore2;
import app.core.UserSession;

import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class SignallingClient2 {

    /**
     * Created lazily by getInstance; after clearInstance the next getInstance builds a fresh
     * client, with a new key and an empty participant map.
     */
    public static SignallingClient2 instance;
    /**
     * Assigned only in connect, so it is null until then; of the emitting methods, only
     * sendE2eeKey checks for null first.
     */
    public Socket socket;

    /**
     * Set by configure and connect and cleared by close; isConfigured reports it.
     */
    public boolean configured = false;
    /**
     * Set to true in each offer and answer handler; this class never reads it.
     */
    public boolean offerReceived = true;
    public boolean started = false;
    /**
     * Set to true after an offer, answer or custom-event handler runs, even when parsing failed,
     * and cleared by close.
     */
    public boolean eventsHandled = false;

    public String meetingId = null;
    public String roomId = null;
    public String password = null;
    public String serverUrl = null;
    public String authToken = null;

    public long timestamp = 0;
    public SignallingEvents listener;
    /**
     * Maps callID to the participant's JSON text. The participants and participant-joined events
     * add to it, participant-left removes from it, and handleParticipantLeft uses its size to
     * decide when to call onAlone.
     */
    public final Map<String, String> participants;
    public boolean videoEnabled = true;
    /**
     * Makes sure onConnected fires only once per connect; connect resets it to false.
     */
    public boolean joined;
    public boolean sfuEnabled = false;

    /**
     * Made once per instance in the constructor by KeyPairHolder.generateKey(16), and handed out
     * raw or as Base64.
     */
    public byte[] sfuKey;
    /**
     * When true, sendDeviceReady sends a certificateFingerprint field instead of the video and
     * audio flags.
     */
    public boolean fingerprintMode = false;

    /**
     * Callbacks invoked from the socket event handlers; the isProducer flag says whether a message
     * belongs to the producer or the consumer peer connection.
     */
    public interface SignallingEvents {
        void onConnected();

        void onParticipants(JSONArray participants);

        void onParticipantJoined(JSONObject participant);

        void onParticipantLeft(JSONObject participantLeft);

        void onAlone();

        void onOffer(JSONObject offer, boolean isProducer);

        void onAnswer(JSONObject answer, boolean isProducer);

        void onIce(JSONObject ice, boolean isProducer);

        void onCustomEvent(JSONObject data, String from);
    }

    public SignallingClient2() {
        participants = new HashMap<>();
        sfuKey = KeyPairHolder.generateKey(16);
        participants.clear();
    }

    /**
     * Creates the client on the first call and returns that same object until clearInstance is
     * called.
     */
    public static SignallingClient2 getInstance() {
        if (instance == null) {
            instance = new SignallingClient2();
        }
        return instance;
    }


    public static void clearInstance() {
        instance = null;
    }

    /**
     * Emits close and then disconnects. Any exception is swallowed, including the one from a null
     * socket when connect never ran, so the flags are still reset. The listener and the
     * participant map are left unchanged.
     */
    public void close(String reason) {

        try {
            socket.emit("close");
            socket.disconnect();
        } catch (Exception e) {
        }

        configured = false;
        eventsHandled = false;
        AppLogger.logWithTag("SignallingClient", "closed " + reason, null);
    }

    /**
     * Sends an XMPP call signal with header type CALL_V2_INVITATION. The body carries room id,
     * meeting id, password, call type, the current time in milliseconds, and a one-entry members
     * list that describes this user with role Invitor.
     */
    public void sendCallInvitationV2(String callType, String destination) {
        try {
            Map<String, String> callingHeaders = new HashMap<>();
            callingHeaders.put("type", "CALL_V2_INVITATION");
            callingHeaders.put("room", roomId);

            String gim_profile_photo = PreferenceStore2.getString(
                    "GIM_PROFILE_PHOTO", "", GIMApplication.getContext());
            JSONObject callMessage = new JSONObject();
            callMessage.put("id", roomId);
            callMessage.put("meetingID", meetingId);
            callMessage.put("password", password);
            callMessage.put("call_type", callType);
            callMessage.put("ts", System.currentTimeMillis());

            JSONObject member = new JSONObject();
            member.put("username", UserSession.getUsername());
            member.put("vhost", UserSession.getJid().split("@")[1]);
            member.put("name", UserSession.getDisplayName());
            member.put("photo", gim_profile_photo);
            member.put("role", "Invitor");


            JSONArray members = new JSONArray();
            members.put(member);

            callMessage.put("members", members);

            // The room id travels both in the headers and in the JSON body, which is sent as a
            // string.
            GIMXMPPConnection.getInstance(GIMApplication.getContext())
                    .sendCallSignal(destination, callingHeaders, callMessage.toString());
        } catch (JSONException e) {
            AppLogger.log(e.getMessage(), e);
        }
    }

    /**
     * Builds the same body as sendCallInvitationV2; only the header type differs, here
     * CALL_V3_INVITATION.
     */
    public void sendCallInvitationV3(String callType, String destination) {
        try {
            Map<String, String> callingHeaders = new HashMap<>();
            callingHeaders.put("type", "CALL_V3_INVITATION");
            callingHeaders.put("room", roomId);

            String gim_profile_photo = PreferenceStore2.getString(
                    "GIM_PROFILE_PHOTO", "", GIMApplication.getContext());
            JSONObject callMessage = new JSONObject();
            callMessage.put("id", roomId);
            callMessage.put("meetingID", meetingId);
            callMessage.put("password", password);
            callMessage.put("call_type", callType);
            callMessage.put("ts", System.currentTimeMillis());

            JSONObject member = new JSONObject();
            member.put("username", UserSession.getUsername());
            member.put("vhost", UserSession.getJid().split("@")[1]);
            member.put("name", UserSession.getDisplayName());
            member.put("photo", gim_profile_photo);
            member.put("role", "Invitor");


            JSONArray members = new JSONArray();
            members.put(member);

            callMessage.put("members", members);

            GIMXMPPConnection.getInstance(GIMApplication.getContext())
                    .sendCallSignal(destination, callingHeaders, callMessage.toString());
        } catch (JSONException e) {
            AppLogger.log(e.getMessage(), e);
        }
    }

    /**
     * Announces that this device is ready. In fingerprint mode the video and audio flags are left
     * out. A JSONException is ignored, so whatever fields were added before it are still emitted.
     */
    public void sendDeviceReady() {
        JSONObject deviceData = new JSONObject();

        try {
            deviceData.put("device", "Android Robin Test");
            if (!fingerprintMode) {
                deviceData.put("video", videoEnabled);
                deviceData.put("audio", true);
            }
            if (fingerprintMode) {
                deviceData.put("certificateFingerprint", "");
            }
        } catch (JSONException e) {
        }

        // Like the other emits, the payload is sent as a JSON string, not as an object.
        socket.emit("device-ready", deviceData.toString());
        AppLogger.log("__SFU__:- DEVICE READY ", null);
        AppLogger.logWithTag("SignallingClient - device-ready -> "
                , deviceData.toString(), null);
    }

    /**
     * Serialises a candidate as sdpMLineIndex, sdpMid and candidate, and emits it on the role-less
     * ice event; sendIceCandidate sends the same fields on a role-specific event.
     */
    public void sendLocalIce(final IceCandidate iceCandidate) {
        try {
            JSONObject json = new JSONObject();
            json.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
            json.put("sdpMid", iceCandidate.sdpMid);
            json.put("candidate", iceCandidate.sdp);
            socket.emit("ice", json.toString());
            AppLogger.logWithTag("SignallingClient - ice sent :- ", json.toString(), null);

        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
    }


    /**
     * Uses the same three candidate fields as sendLocalIce, but picks producer-ice or consumer-ice
     * from isProducer. Any exception, including one from a null socket, is logged and dropped.
     */
    public void sendIceCandidate(final IceCandidate iceCandidate, boolean isProducer) {
        try {
            JSONObject json = new JSONObject();
            json.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
            json.put("sdpMid", iceCandidate.sdpMid);
            json.put("candidate", iceCandidate.sdp);
            if (isProducer) {
                socket.emit("producer-ice", json.toString());
                AppLogger.logWithTag("SignallingClient - producer-ice -> "
                        , json.toString() + "]" + isProducer, null);

            } else {
                socket.emit("consumer-ice", json.toString());
                AppLogger.logWithTag("SignallingClient - consumer-ice -> "
                        , json.toString() + "]" + isProducer, null);
            }

        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
    }


    /**
     * Wraps the SDP as type offer plus sdp, and emits it as producer-offer or consumer-offer
     * depending on isProducer.
     */
    public void sendRoleOffer(final SessionDescription sessionDescription, boolean isProducer) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", "offer");
            json.put("sdp", sessionDescription.description);
            if (isProducer) {
                socket.emit("producer-offer", json.toString());
                AppLogger.logWithTag("SignallingClient - producer-offer -> ", json.toString(), null);
            } else {
                socket.emit("consumer-offer", json.toString());
                AppLogger.logWithTag("SignallingClient - consumer-offer -> ", json.toString(), null);
            }
        } catch (JSONException e) {
            AppLogger.log(e.getMessage(), e);
        }
    }


    /**
     * The answer counterpart of sendRoleOffer: emits type answer plus sdp on producer-answer or
     * consumer-answer.
     */
    public void sendRoleAnswer(final SessionDescription sessionDescription, boolean isProducer) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", "answer");
            json.put("sdp", sessionDescription.description);
            if (isProducer) {
                socket.emit("producer-answer", json.toString());
                AppLogger.logWithTag("SignallingClient - producer-answer -> ", json.toString(), null);
            } else {
                socket.emit("consumer-answer", json.toString());
                AppLogger.logWithTag("SignallingClient - consumer-answer -> ", json.toString(), null);
            }
        } catch (JSONException e) {
            AppLogger.log(e.getMessage(), e);
        }
    }

    /**
     * Stores the listener and mode, marks the client configured and resets joined, then builds a
     * new socket to serverUrl. All handlers are registered before socket.connect, so no event can
     * arrive without a handler. If socket creation fails, the error is logged, the socket field
     * keeps its old value and configured stays true.
     */
    public void connect(final SignallingEvents events, boolean fingerprintMode) {

        this.fingerprintMode = fingerprintMode;
        listener = events;
        configured = true;
        System.currentTimeMillis();

        joined = false;

        try {
            IO.Options opts = new IO.Options();
            opts.path = "/socket.io/api/v1";
            // The server receives the token as the auth query parameter on the custom socket.io
            // path.
            opts.query = "auth=" + authToken;

            // Every connect builds a new socket and overwrites this field.
            socket = IO.socket(serverUrl, opts);
            socket.on("connect_error", SignallingClient2::handleConnectError);
            socket.on("success", this::handleSuccess);
            socket.on("offer", this::handleOffer);
            socket.on("ice", this::handleIce);
            socket.on("producer-ice", this::handleProducerIce);
            socket.on("consumer-ice", this::handleConsumerIce);
            socket.on("participants", this::handleParticipants);
            socket.on("participant-joined", this::handleParticipantJoined);
            socket.on("participant-left", this::handleParticipantLeft);
            socket.on("consumer-initial-offer", this::handleConsumerInitialOffer);
            socket.on("consumer-offer-partial", this::handleConsumerOfferPartial);
            socket.on("producer-answer", this::handleProducerAnswer);
            socket.on("custom-event-all", this::handleCustomEvent);

            socket.connect();
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
    }

    /**
     * Static because it only logs the arguments and touches no instance state.
     */
    public static void handleConnectError(Object[] args) {
        AppLogger.logWithTag("SignallingClient"
                , "Connect= [" + Arrays.toString(args) + "]", null);
    }

    /**
     * Passes the server's answer to the producer offer to onAnswer with isProducer true; a parse
     * failure is silently dropped.
     */
    private void handleProducerAnswer(Object[] args) {
        AppLogger.logWithTag("SignallingClient - producer-answer <- "
                , " " + Arrays.toString(args), null);
        try {
            offerReceived = true;
            JSONObject json = new JSONObject(args[0].toString());
            listener.onAnswer(json, true);
        } catch (JSONException e) {
        }
        eventsHandled = true;
    }

    /**
     * A partial consumer offer reaches onOffer with isProducer false.
     */
    private void handleConsumerOfferPartial(Object[] args) {
        AppLogger.logWithTag("SignallingClient - consumer-offer-partial <- "
                , "" + Arrays.toString(args), null);

        try {
            offerReceived = true;
            JSONObject json = new JSONObject(args[0].toString());
            listener.onOffer(json, false);
        } catch (JSONException e) {
        }
        eventsHandled = true;
    }

    /**
     * Expects a message with a from string and a data object, and passes both to onCustomEvent.
     * Any failure is caught and logged under the failure tag, and eventsHandled is still set.
     */
    private void handleCustomEvent(Object[] args) {
        try {
            JSONObject message;
            String from;
            JSONObject payload;
            // The payload may carry E2EE key material, so it is not logged
            AppLogger.log("__SFU__:- (r): custom-event-all", null);
            message = new JSONObject(args[0].toString());
            from = message.getString("from");
            // The cast requires data to be a JSON object; any other type throws and ends up in the
            // catch below.
            payload = (JSONObject) message.get("data");
            listener.onCustomEvent(payload, from);
        } catch (Exception e) {
            AppLogger.logWithTag("SignallingClient - custom-event-all failed:!!"
                    , " " + Arrays.toString(args), null);
        }
        eventsHandled = true;
    }

    /**
     * An initial consumer offer is passed to onOffer with isProducer set to true, the same as a
     * plain offer.
     */
    private void handleConsumerInitialOffer(Object[] args) {
        AppLogger.logWithTag("SignallingClient -  consumer-initial-offer <-"
                , "" + Arrays.toString(args), null);

        try {
            offerReceived = true;
            JSONObject json = new JSONObject(args[0].toString());
            listener.onOffer(json, true);
        } catch (JSONException e) {
        }
        eventsHandled = true;
    }

    /**
     * Removes the entry by callID and notifies the listener, then calls onAlone when at most one
     * entry remains. For example, with entries A and B, B leaving drops the size to 1 and onAlone
     * fires. An unknown callID changes nothing, but onAlone can still fire.
     */
    private void handleParticipantLeft(Object[] args) {
        AppLogger.logWithTag("SignallingClient - participant-left <-"
                , "" + Arrays.toString(args), null);
        try {
            JSONObject json = new JSONObject(args[0].toString());
            String id = json.getString("callID");
            participants.remove(id);
            listener.onParticipantLeft(json);
            if (participants.size() <= 1) {
                listener.onAlone();
            }
        } catch (JSONException e) {
        }
    }

    /**
     * A repeated callID overwrites the stored JSON instead of adding a second entry.
     */
    private void handleParticipantJoined(Object[] args) {
        AppLogger.logWithTag("SignallingClient - participant-joined <- "
                , "" + Arrays.toString(args), null);
        try {
            JSONObject json = new JSONObject(args[0].toString());
            String id = json.getString("callID");
            participants.put(id, json.toString());
            listener.onParticipantJoined(json);
        } catch (Exception e) {
        }
    }

    /**
     * Merges the array into the map, keeping existing entries and overwriting matching callIDs,
     * then passes the whole array to onParticipants. If an element has no callID, the loop stops
     * and onParticipants is skipped, but the entries added before it stay. An event with no
     * arguments is ignored.
     */
    private void handleParticipants(Object[] args) {
        AppLogger.logWithTag("SignallingClient - participants <-"
                , Arrays.toString(args) + " ", null);
        try {
            if (args.length > 0) {
                JSONArray json = new JSONArray(args[0].toString());
                for (int i = 0; i < json.length(); i++) {
                    participants.put(
                            json.getJSONObject(i).getString("callID")
                            , json.getJSONObject(i).toString());
                }
                listener.onParticipants(json);
            }
        } catch (Exception e) {

            String msg = "Exceptiom args = [" + Arrays.toString(args) + "] ";
            AppLogger.logWithTag("SignallingClient", "participants: " + msg + e.getMessage(), e);
        }
    }

    /**
     * A role-less ice candidate is passed to onIce with isProducer false.
     */
    private void handleIce(Object[] args) {
        AppLogger.logWithTag("SignallingClient ice <- ", "" + Arrays.toString(args), null);

        try {
            JSONObject json = new JSONObject(args[0].toString());
            listener.onIce(json, false);
        } catch (JSONException e) {
        }
    }

    /**
     * success can arrive more than once; only the first one after each connect calls onConnected.
     */
    private void handleSuccess(Object[] args) {
        AppLogger.logWithTag("SignallingClient - success <- "
                , "" + Arrays.toString(args), null);

        if (!joined) {
            joined = true;
            listener.onConnected();
        }
    }

    /**
     * A consumer-side candidate is passed to onIce with isProducer false.
     */
    private void handleConsumerIce(Object[] args) {
        AppLogger.logWithTag("SignallingClient - consumer-ice <- "
                , "" + Arrays.toString(args), null);
        try {
            JSONObject json = new JSONObject(args[0].toString());
            listener.onIce(json, false);
        } catch (JSONException e) {
        }
    }

    /**
     * A producer-side candidate is passed to onIce with isProducer true.
     */
    private void handleProducerIce(Object[] args) {
        AppLogger.logWithTag("SignallingClient - producer-ice <- "
                , "" + Arrays.toString(args), null);
        try {
            JSONObject json = new JSONObject(args[0].toString());
            listener.onIce(json, true);
        } catch (JSONException e) {
        }
    }

    /**
     * A plain offer is passed to onOffer with isProducer true.
     */
    private void handleOffer(Object[] args) {
        AppLogger.logWithTag("SignallingClient - offer <- "
                , "" + Arrays.toString(args), null);
        try {
            offerReceived = true;
            JSONObject json = new JSONObject(args[0].toString());
            listener.onOffer(json, true);
        } catch (JSONException e) {
        }
        eventsHandled = true;
    }

    public boolean isConfigured() {
        return configured;
    }

    /**
     * Emits the answer on the role-less answer event, as the reply to a plain offer.
     */
    public void sendDefaultAnswer(final SessionDescription sessionDescription) {
        try {
            JSONObject answer = new JSONObject();
            answer.put("type", "answer");
            answer.put("sdp", sessionDescription.description);
            socket.emit("answer", answer.toString());
            AppLogger.logWithTag("SignallingClient - answer -> ", answer.toString(), null);
        } catch (JSONException e) {
            AppLogger.log(e.getMessage(), e);
        }
    }

    /**
     * Does anything only when the string resource SFU_E2EE_ENABLED is exactly Yes. It emits a
     * custom-event-all of type e2ee whose data holds sk, the key text, and sq set to 1. The to
     * array holds the single termination. If no socket exists yet, nothing is sent and nothing is
     * logged.
     */
    public void sendE2eeKey(String termination, String key_text) {

        String e2ee_enabled = GIMApplication.getContext().getString(R.string.SFU_E2EE_ENABLED);
        if (e2ee_enabled.equals("Yes")) {
            try {
                JSONObject payload = new JSONObject();
                payload.put("sk", key_text);
                payload.put("sq", 1);
                JSONObject customEvent = new JSONObject();
                customEvent.put("type", "e2ee");
                customEvent.put("msg", "Hello!!");
                customEvent.put("data", payload);
                JSONArray to = new JSONArray();
                to.put(termination);
                customEvent.put("to", to);
                if (socket != null) {
                    socket.emit("custom-event-all", customEvent.toString());
                    AppLogger.log("__SFU__:- (emit): e2ee to " + to.toString(), null);
                }

            } catch (Exception e) {
                AppLogger.log(e.getMessage(), e);
            }
        }
    }

    /**
     * Emits consumer-subscribe with the target callID and kind; any failure is logged and dropped.
     */
    public void subscribeConsumer(String callID, String kind) {
        try {
            JSONObject json = new JSONObject();
            json.put("callID", callID);
            json.put("kind", kind);
            socket.emit("consumer-subscribe", json.toString());
            AppLogger.logWithTag("SignallingClient - consumer-subscribe -> ", json.toString() + "]" + kind, null);
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
    }

    public String getMeetingId() {
        return meetingId;
    }

    public void setSfuEnabled(boolean sfuEnabled) {
        this.sfuEnabled = sfuEnabled;
    }

    public boolean isSfuEnabled() {
        return sfuEnabled;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Logs only the key length, never its bytes.
     */
    public byte[] getSfuKey() {
        AppLogger.log("SFU Key track (send): "
                + sfuKey.length, null);
        return sfuKey;
    }

    /**
     * NO_WRAP keeps the result on one line; a 16-byte key gives 24 Base64 characters.
     */
    public String getSfuKeyBase64() {
        AppLogger.log("SFU Key track (send): "
                + sfuKey.length, null);
        return Base64.encodeToString(sfuKey, Base64.NO_WRAP);
    }

    /**
     * Stores the settings without connecting. connect reads serverUrl and authToken, and the
     * invitation methods read roomId, meetingId and password.
     */
    public void configure(String url, String roomID, String meetingID, String password
            , String token, boolean videoEnabled) {
        serverUrl = url;
        this.roomId = roomID;
        this.meetingId = meetingID;
        this.password = password;
        authToken = token;
        this.videoEnabled = videoEnabled;
        configured = true;
    }


    public String getRoomId() {
        return roomId;
    }

    /**
     * Returns the live map itself, so changes made by the caller also affect the size check in
     * handleParticipantLeft.
     */
    public Map<String, String> getParticipants() {
        return participants;
    }


    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Only callers set this value; nothing else in this class changes it.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
