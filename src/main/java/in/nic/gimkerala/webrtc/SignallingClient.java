/*
 * Carries one call's signalling between this device and a single peer over the XMPP connection,
 * and turns incoming signals into listener callbacks. The singleton holds the state that outgoing
 * and incoming paths share: room, peer address and the call flags. initialize must run first,
 * because it sets the listener and peer that every later send and dispatch uses. On the caller
 * side it also sends CREATE_ROOM, and the callee answers with CREATED_ROOM and JOIN_ROOM. After
 * that, SDP and ICE payloads travel as CALL_MESSAGE data.
 */
package in.nic.gimkerala.webrtc;

import android.os.Bundle;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.XMPP.Protocols.GIMXMPPConnection;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.core.AppLogger;
import app.core.UserSession;
import app.core.PreferenceStore2;
import app.core.MessageStore2;
import app.core.NotificationHelper;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class SignallingClient {

    /**
     * Created by getInstance and cleared by resetInstance, so every caller that goes through
     * getInstance sees the same room, peer and flag values.
     */
    public static SignallingClient instance;
    public SignallingListener listener;
    /**
     * Put into the "room" entry of nearly every outgoing signal, and compared with the incoming
     * room in handleMessage while a call is active.
     */
    public String roomId = null;
    /**
     * Destination of every outgoing signal except the busy and foreign-sender replies in
     * handleMessage, which go back to the sender.
     */
    public String peerJid = null;
    public long callStartTime = 0;
    public boolean joined = false;
    public boolean roomCreated = false;
    /**
     * While true, handleMessage answers foreign senders with DISCONNECT and foreign rooms with
     * BUSY, and only then passes answer and candidate payloads on; leaveRoom sets it back to
     * false.
     */
    public boolean callActive = false;
    public boolean initiator = false;
    public long timeout = 0;

    /**
     * After this call roomId is never null, even on a fresh instance, because a default room name
     * is filled in; initialize later replaces it with the caller's room.
     */
    public static SignallingClient getInstance() {
        if (instance == null) {
            instance = new SignallingClient();
        }
        if (instance.roomId == null) {
            instance.roomId = "room1";
        }
        return instance;
    }

    /**
     * The next getInstance builds a new client with every flag false, no listener, no peer and the
     * default room.
     */
    public static void resetInstance() {
        instance = null;
    }

    /**
     * The receiving side's handleMessage answers JOIN_ROOM with JOINED_ROOM and marks itself
     * joined.
     */
    public final void joinRoom() {

        Map<String, String> params = new HashMap<>();
        params.put("type", "JOIN_ROOM");
        params.put("room", roomId);
        GIMXMPPConnection.getInstance(GIMApplication.getContext()).sendCallSignal(peerJid, params, "JOIN_ROOM");
    }

    ;

    /**
     * The initiator argument only picks the branch below; the field read by isInitiator is set
     * separately through setInitiator. callStartTime becomes the "time" entry of CREATE_ROOM, and
     * createRoom gets "Y" for video or "N" for audio.
     */
    public void initialize(SignallingListener listener, boolean initiator, String from, boolean isVideo, String roomId) {
        this.listener = listener;
        this.roomId = roomId;

        callStartTime = System.currentTimeMillis();
        try {
            if (initiator) {
                this.peerJid = from;
                createRoom(isVideo ? "Y" : "N");
            } else {
                this.peerJid = from;
            }
        } catch (Exception e) {
            AppLogger.logError(e.getMessage(), e);
        }


    }

    public boolean isInitiator() {
        return initiator;
    }

    /**
     * A signal from another peer gets DISCONNECT naming our room, while one from the right peer
     * for another room gets BUSY naming that other room. Example: with peerJid "a" and roomId
     * "r1", a signal from "b" gets DISCONNECT for r1, and one from "a" for "r2" gets BUSY for r2.
     * Message types not listed below do nothing.
     */
    public void handleMessage(String from, String room, String message, String data) {

        // While in a call, reject signals from another peer or for another room.
        if (callActive && !TextUtils.equals(from, peerJid)) {
            Map<String, String> params = new HashMap<>();
            params.put("type", "DISCONNECT");
            params.put("room", roomId);
            GIMXMPPConnection.getInstance(GIMApplication.getContext()).sendCallSignal(from, params, "");
            return;
        } else if (callActive && !TextUtils.equals(room, roomId)) {
            Map<String, String> params = new HashMap<>();
            params.put("type", "BUSY");
            params.put("room", room);
            GIMXMPPConnection.getInstance(GIMApplication.getContext()).sendCallSignal(from, params, "");
            return;
        }

        Map<String, String> params = new HashMap<>();

        // A null message throws NullPointerException here, since a String switch calls hashCode on
        // its value.
        switch (message) {
            // Runs on the callee: it confirms the room and then asks to join, so the caller's
            // handleMessage sees CREATED_ROOM and then JOIN_ROOM.
            case "CREATE_ROOM":
                params.put("type", "CREATED_ROOM");
                params.put("room", roomId);
                GIMXMPPConnection.getInstance(GIMApplication.getContext()).sendCallSignal(peerJid, params, "");

                // Need to join the room to participate in WebRTC Call.
                params = new HashMap<>();
                params.put("type", "JOIN_ROOM");
                params.put("room", roomId);
                GIMXMPPConnection.getInstance(GIMApplication.getContext()).sendCallSignal(peerJid, params, "");
                break;
            case "CREATED_ROOM":
                roomCreated = true;
                listener.onRoomCreated();
                break;
            // Both sides end with joined true: this side here, and the peer when it handles the
            // JOINED_ROOM reply.
            case "JOIN_ROOM":
                params.put("type", "JOINED_ROOM");
                params.put("room", roomId);
                GIMXMPPConnection.getInstance(GIMApplication.getContext()).sendCallSignal(peerJid, params, "JOIN_ROOM");
                joined = true;
                listener.onJoinRoom();
                break;
            case "JOINED_ROOM":
                joined = true;
                listener.onJoinedRoom();
                break;
            case "CALL_MESSAGE":

                // Data is either a plain marker string or a JSON object with a "type" key. An
                // offer is passed on at any time, but answer and candidate only while callActive;
                // otherwise they are dropped without a log. Bad JSON, a missing "type" and null
                // data are all logged and swallowed.
                try {
                    if (data.equalsIgnoreCase("got user media")) {
                        listener.onMediaReady();
                    } else if (data.equalsIgnoreCase("DISCONNECT")) {
                        listener.onRemoteDisconnect(data);
                    } else {
                        JSONObject jsonObject = new JSONObject(data);
                        String type = jsonObject.getString("type");
                        if (type.equalsIgnoreCase("offer")) {
                            listener.onOffer(jsonObject);
                        } else if ((type.equalsIgnoreCase("answer") && callActive)) {
                            listener.onAnswer(jsonObject);
                        } else if (type.equalsIgnoreCase("candidate") && callActive) {
                            listener.onIceCandidate2(jsonObject);
                        }
                    }

                } catch (JSONException e) {
                    AppLogger.logError(e.getMessage(), e);
                } catch (Exception e) {
                    AppLogger.logError(e.getMessage(), e);
                }

                break;
            case "DISCONNECT":
                listener.onRemoteDisconnect(data);
                break;
            case "BUSY":
                listener.onBusy(data);
                break;

            case "RINGING":
                listener.onRinging();
                break;
        }
    }

    /**
     * Only callActive is cleared here; joined and roomCreated keep their values until the instance
     * is reset.
     */
    public void leaveRoom() {

        Map<String, String> params = new HashMap<>();
        params.put("type", "DISCONNECT");
        params.put("room", roomId);
        GIMXMPPConnection.getInstance(GIMApplication.getContext()).sendCallSignal(peerJid, params, "DISCONNECT");
        callActive = false;
    }

    /**
     * Sends raw text; for example "got user media" makes the peer's handleMessage call
     * onMediaReady.
     */
    public void sendCallMessage(String msg) {

        Map<String, String> params = new HashMap<>();
        params.put("type", "CALL_MESSAGE");
        params.put("room", roomId);
        GIMXMPPConnection.getInstance(GIMApplication.getContext()).sendCallSignal(peerJid, params, msg);
    }

    /**
     * Only "Y", in any case, counts as video; any other value is treated as audio for the call
     * record and the notification flag.
     */
    public final void createRoom(String isVideo) {
        Map<String, String> params = new HashMap<>();
        params.put("type", "CREATE_ROOM");
        params.put("room", roomId);
        params.put("name", UserSession.getUserName());
        params.put("designation", UserSession.getDesignation());
        params.put("time", String.valueOf(callStartTime));
        params.put("photo", PreferenceStore2.getString("GIM_PROFILE_PHOTO", "", GIMApplication.getContext()));
        params.put("b_call_type_video", isVideo);
        String callSubType = "";

        GIMXMPPConnection.getInstance(GIMApplication.getContext()).sendCallSignal(peerJid, params, "CREATE_ROOM");
        try {
            // The pattern gives 12-hour time with an AM/PM marker, for example "02:05 PM".
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
            String callActivity = "";
            if (isVideo.equalsIgnoreCase("Y")) {
                callActivity = "Outgoing Video Call @ " + sdf.format(new Date());
                callSubType = "V";

            } else {
                callActivity = "Outgoing Audio Call @ " + sdf.format(new Date());
                callSubType = "A";
            }
            MessageStore2 cs = new MessageStore2(GIMApplication.getContext());
            // If writing the call record fails, the error is only logged, and the notification
            // below is still shown.
            cs.insertCallActivity(peerJid, roomId, callSubType, "O", "R", callActivity, System.currentTimeMillis(), "N");

        } catch (Exception e) {
            AppLogger.logError(e.getMessage(), e);
        }

        Bundle data = new Bundle();
        data.putString("b_from", peerJid);
        AppLogger.logError("__SFU__TT: Type: Audio, SignallingClient line 261, videoCallYN:" + isVideo, null);
        data.putBoolean("b_call_type_video", isVideo.equalsIgnoreCase("Y") ? true : false);
        data.putString("room", roomId);
        NotificationHelper.showOngoingCallNotification(GIMApplication.getContext(), peerJid, data);
    }

    ;

    /**
     * Uses the "type" and "sdp" keys that the receiving handleMessage reads, where the type
     * "offer" or "answer" picks onOffer or onAnswer.
     */
    public void sendSessionDescription(SessionDescription sd) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", sd.type.canonicalForm());
            jsonObject.put("sdp", sd.description);
            Map<String, String> params = new HashMap<>();
            params.put("type", "CALL_MESSAGE");
            params.put("room", roomId);
            GIMXMPPConnection.getInstance(GIMApplication.getContext()).sendCallSignal(peerJid, params, jsonObject.toString());
        } catch (JSONException e) {
            AppLogger.logError(e.getMessage(), e);
        }
    }

    ;

    /**
     * The from argument is ignored; DISCONNECT always goes to the stored peer.
     */
    public void onDisconnect(String from) {
        leaveRoom();
    }

    /**
     * Sends CREATED_ROOM followed straight away by JOIN_ROOM, the same pair the CREATE_ROOM case
     * in handleMessage produces.
     */
    public void notifyRoomCreated() {
        Map<String, String> params = new HashMap<>();
        params.put("type", "CREATED_ROOM");
        params.put("room", roomId);
        GIMXMPPConnection.getInstance(GIMApplication.getContext()).sendCallSignal(peerJid, params, "CREATED_ROOM");
        joinRoom();
    }

    ;

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public long getTimeout() {
        return this.timeout;
    }

    public void setInitiator(boolean initiator) {
        this.initiator = initiator;
    }

    /**
     * The "candidate" type makes the receiving handleMessage route this to onIceCandidate2, but
     * only while that side's callActive is true. label holds sdpMLineIndex and id holds sdpMid.
     */
    public void sendIceCandidate(IceCandidate candidate) {

        try {
            JSONObject iceCandidate = new JSONObject();

            iceCandidate.put("type", "candidate");
            iceCandidate.put("label", candidate.sdpMLineIndex);
            iceCandidate.put("id", candidate.sdpMid);
            iceCandidate.put("candidate", candidate.sdp);
            Map<String, String> params = new HashMap<>();
            params.put("type", "CALL_MESSAGE");
            params.put("room", roomId);
            GIMXMPPConnection.getInstance(GIMApplication.getContext()).sendCallSignal(peerJid, params, iceCandidate.toString());
        } catch (Exception e) {
            AppLogger.logError(e.getMessage(), e);
        }
    }

    /**
     * handleMessage calls these directly, so they run on whatever thread delivered the signal.
     */
    public static interface SignallingListener {

        void onRoomCreated();

        void onRinging();

        void onJoinRoom();

        void onJoinedRoom();

        void onMediaReady();

        void onOffer(JSONObject jsonObject);

        void onIceCandidate2(JSONObject jsonObject);

        void onAnswer(JSONObject jsonObject);

        /**
         * handleMessage passes the signal's data string here, not the sender's address.
         */
        void onRemoteDisconnect(String from);

        /**
         * Receives the data string of a BUSY signal from handleMessage.
         */
        void onBusy(String from);

    }

}
