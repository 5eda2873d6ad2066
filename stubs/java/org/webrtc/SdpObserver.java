// Stand-in for the WebRTC Java API (org.webrtc, native media engine): results of creating and
// setting session descriptions, called on the engine's signaling thread.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
