/*
 * Declares the signaling side of a call and the callbacks it reports through. In VideoRtcFragment
 * the order is connectToRoom, then SignalingEvents.onConnectedToRoom, then sendOfferSdp or
 * sendAnswerSdp and one sendLocalIceCandidate per local candidate. Remote descriptions and
 * candidates come back through onRemoteDescription and onRemoteCandidate, and disconnectFromRoom
 * ends the exchange.
 */
package com.sytarex.android.apprtc;

import com.sytarex.android.apprtc.model.RoomInfo;
import com.sytarex.android.apprtc.model.RtcRoom;
import com.sytarex.android.apprtc.model.UserLeave;
import com.sytarex.android.model.User;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

import java.util.List;

/**
 * A signaling client: joins a room, carries offers, answers and ICE candidates to the other side.
 */
public interface AppRTCClient {

    /**
     * Connects asynchronously; SignalingEvents.onConnectedToRoom follows once the room answers.
     */
    void connectToRoom(RoomInfo roomInfo);

    /**
     * VideoRtcFragment calls this for a local description of type OFFER.
     */
    void sendOfferSdp(final SessionDescription sdp);

    /**
     * VideoRtcFragment uses this for every local description that is not an OFFER.
     */
    void sendAnswerSdp(final SessionDescription sdp);

    void sendLocalIceCandidate(final IceCandidate candidate);

    /**
     * VideoRtcFragment calls this once and then drops its reference to the client.
     */
    void disconnectFromRoom();

    /**
     * What a peer connection needs to know about the room. Of what the callers pass, the peer
     * connection reads only the ICE servers and the role; the rest is not kept.
     */
    class SignalingParameters {
        public final List<PeerConnection.IceServer> iceServers;
        /**
         * PeerConnectionClient copies this into its role flag, but createOffer and createAnswer
         * overwrite that flag, so the method called decides the side.
         */
        public final boolean initiator;

        public SignalingParameters(List<PeerConnection.IceServer> iceServers, boolean initiator,
                String clientId, String wssUrl, String wssPostUrl, SessionDescription offerSdp,
                List<IceCandidate> iceCandidates) {
            this.iceServers = iceServers;
            this.initiator = initiator;
        }
    }

    /**
     * Signaling events, called on the client's looper thread.
     */
    interface SignalingEvents {
        /**
         * The room's answer to entering it: this user's role and, for an answerer, the offer.
         */
        void onConnectedToRoom(final RtcRoom rtcRoom);

        void onRemoteDescription(final SessionDescription sdp);

        void onRemoteCandidate(final IceCandidate candidate);

        void onUserJoined(User user);

        void onUserLeave(UserLeave userLeave);

        void onChannelClose();

        void onChannelError(final String description);
    }
}
