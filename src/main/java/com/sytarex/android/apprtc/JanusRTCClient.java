package com.sytarex.android.apprtc;

import com.sytarex.android.apprtc.model.RoomInfo;
import com.sytarex.android.apprtc.model.RtcRoom;
import com.sytarex.android.apprtc.model.UserLeave;

import java.util.ArrayList;

import org.webrtc.SessionDescription;

/**
 * Interface representing a Janus signaling client.
 */
public interface JanusRTCClient {
    /**
     * Asynchronously connect to the signaling server using supplied connection
     * parameters. Once the session is created onConnectedToRoom()
     * callback is invoked.
     */
    void connectToRoom(RoomInfo roomInfo);
    void createSession(String endPoint);
    /**
     * The request carries the session id once one is known, so call this after the session exists.
     */
    void attachPlugin();
    /**
     * Needs both a session and an attached plugin handle. The room id is sent as a JSON number.
     */
    void joinRoom(long roomID, String name);

    /**
     * Sends a configure request carrying only the muted flag.
     */
    void mute(boolean muted);
    /**
     * Callbacks for signaling events.
     */
    interface SignalingEvents {
        /**
         * Callback fired once the session is created.
         */
        void onConnectedToRoom(final RtcRoom rtcRoom);
        void onAttachedToRoom();
        /**
         * Gets the participants present at join time; JanusWebsocketRtcClient calls it even when
         * the list is empty.
         */
        void onJoinedRoom(ArrayList<JanusParticipant> list);
        void onUserJoined(ArrayList<JanusParticipant> list);
        /**
         * id is the participant id the server reports as leaving.
         */
        void onUserLeft(long id);
        void onUserUpdated(ArrayList<JanusParticipant> list);
        void onUserLeave(UserLeave userLeave);
        /**
         * Callback fired once remote SDP is received.
         */
        void onRemoteDescription(final SessionDescription sdp);

        /**
         * Callback fired once channel is closed.
         */
        void onChannelClose();

        /**
         * Callback fired once channel error happened.
         */
        void onChannelError(final String description);
    }
}
