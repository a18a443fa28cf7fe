package org.webrtc;

/** Stand-in (see package-info): results of the asynchronous description calls. */
public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
