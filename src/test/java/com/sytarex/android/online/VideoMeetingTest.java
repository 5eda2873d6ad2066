/*
 * Drives video meetings end to end through the signalling server under Robolectric. Ann is a
 * VideoConversationActivity started by join, and each other participant is a Peer that joins the
 * room with WebSocketRTCClient and runs a PeerConnection of its own. The tests wait on log lines
 * (RTCMsg for Ann's signalling, VideoRtcFragment for her ICE state), on Peer's volatile fields set
 * from signalling and engine callbacks, and on members(), which reads the server's room list over
 * HTTP. Each test uses its own room id, so one test's leftovers cannot fill another's room.
 */
package com.sytarex.android.online;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sytarex.android.R;
import com.sytarex.android.apprtc.AppRTCClient;
import com.sytarex.android.apprtc.LooperExecutor;
import com.sytarex.android.apprtc.PeerConnectionClient;
import com.sytarex.android.apprtc.WebSocketRTCClient;
import com.sytarex.android.apprtc.model.RoomInfo;
import com.sytarex.android.apprtc.model.RtcRoom;
import com.sytarex.android.apprtc.model.UserLeave;
import com.sytarex.android.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import java.net.URL;
import java.util.Scanner;

import static com.sytarex.android.AppTestSupport.*;
import static org.junit.Assert.*;

/**
 * A video meeting through the signalling server (stubs/signal). The other participant is
 * the app's own WebSocketRTCClient with a peer connection of the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoMeetingTest {

    @Test
    public void twoJoinTheCallAndItsControlsShrinkRestoreAndLeave() throws Exception {
        startService();
        VideoConversationActivity ann = join("220001", "Ann");
        // Her offer and candidate go out once the room made her the one who offers.
        waitFor("Ann's offer", () -> ShadowLog.getLogsForTag("RTCMsg").stream()
                .anyMatch(l -> l.msg.contains("\"action\":\"iceCandidate\"")));
        // Bob joins after Ann has made her offer, so the room gives him the role "answer" together
        // with her stored offer, as the next asserts check.
        Peer bob = new Peer("220001", "Bob");
        waitFor("the call", () -> bob.connected && annConnected());
        assertEquals("answer", bob.room.getRole());
        assertNotNull(bob.room.getSdpOffer());

        // The buttons' effects are read from private fields of the PeerConnectionClient singleton
        // through ReflectionHelpers.
        Object pc = PeerConnectionClient.getInstance();
        ann.findViewById(R.id.button_call_switch_camera).performClick();
        // Waits until the capturer's frontFacing flag is false after the switch.
        waitFor("camera switched", () -> !ReflectionHelpers.<Boolean>getField(
                ReflectionHelpers.getField(pc, "mVideoCapturer"), "frontFacing"));
        ann.findViewById(R.id.button_stop_camera).performClick();
        waitFor("camera off", () -> ReflectionHelpers.getField(pc, "mVideoSourceStopped"));
        // The voice button toggles: the first click disables the local audio track and the second
        // enables it again. Both waits read the same track, fetched once.
        ann.findViewById(R.id.button_stop_voice).performClick();
        AudioTrack voice = ReflectionHelpers.getField(pc, "mLocalAudioTrack");
        waitFor("voice off", () -> !voice.enabled());
        ann.findViewById(R.id.button_stop_voice).performClick();
        waitFor("voice on", () -> voice.enabled());

        View call = ann.findViewById(R.id.rtc_container);
        View cover = ann.findViewById(R.id.cover);
        ViewPager pager = ann.findViewById(R.id.fragments);
        // Chat selects page 1 and pdf page 0. Choosing the document page also shrinks the call to
        // a quarter of the screen width (a 480-pixel display gives 120), shows the cover and hides
        // the call controls.
        ann.findViewById(R.id.chat).performClick();
        assertEquals(1, pager.getCurrentItem());
        ann.findViewById(R.id.pdf).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(ann.getWindowManager().getDefaultDisplay().getWidth() / 4,
                call.getLayoutParams().width);
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertEquals(View.GONE, ann.findViewById(R.id.call_fragment_container).getVisibility());
        // Tapping the cover restores the full-width call and its controls.
        cover.performClick();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, call.getLayoutParams().width);
        assertEquals(View.GONE, cover.getVisibility());
        assertEquals(View.VISIBLE, ann.findViewById(R.id.call_fragment_container).getVisibility());

        // Back asks for confirmation: button2 keeps the call going and button1 leaves it.
        ann.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        assertFalse(ann.isFinishing());
        ann.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        // Lets the queued work of leaving run, so the activity can finish.
        idle();
        assertTrue(ann.isFinishing());
        // The server passes Ann's departure to Bob through onUserLeave, with Ann as the user who
        // left.
        waitFor("Bob told Ann left", () -> bob.left != null);
        assertEquals("Ann", bob.left.getLeaveUser().getName());
        // Only Bob is left in the room, so the server dropped Ann.
        assertEquals("[\"Bob\"]", members("220001"));
        bob.client.disconnectFromRoom();
    }

    @Test
    public void answersAnOfferMadeAfterItEnteredAndEndsWhenThePeerLeaves() throws Exception {
        startService();
        // Bob enters an empty room and gets the role "offer", but Peer only offers when told to.
        Peer bob = new Peer("220002", "Bob");
        waitFor("Bob in the room", () -> bob.room != null);
        assertEquals("offer", bob.room.getRole());
        VideoConversationActivity ann = join("220002", "Ann");
        // The server lists members in the order they joined.
        waitFor("Ann in the room", () -> members("220002").equals("[\"Bob\",\"Ann\"]"));
        // Bob offers only now, so Ann has to answer an offer that arrives after she is in the
        // room.
        bob.pc.createOffer(bob, Peer.RECEIVE);
        waitFor("the call", () -> bob.connected && annConnected());

        // Bob leaving ends Ann's call with a toast that names him.
        bob.client.disconnectFromRoom();
        waitFor("Ann's call to end", ann::isFinishing);
        assertEquals(ann.getString(R.string.peer_left, "Bob"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFullRoomIsReportedAndLeft() throws Exception {
        startService();
        Peer bob = new Peer("220003", "Bob");
        waitFor("Bob in the room", () -> bob.room != null);
        Peer cy = new Peer("220003", "Cy");
        waitFor("Cy in the room", () -> cy.room != null);
        VideoConversationActivity ann = join("220003", "Ann");
        waitFor("the error", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("The meeting room is full",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.findViewById(android.R.id.button3).performClick();
        waitFor("Ann's screen to close", ann::isFinishing);
        assertEquals("[\"Bob\",\"Cy\"]", members("220003"));
        bob.client.disconnectFromRoom();
        cy.client.disconnectFromRoom();
    }

    /**
     * The user carries only a name, which is how the server and the other side identify the
     * participant.
     */
    private static VideoConversationActivity join(String room, String name) {
        User user = new User();
        user.setName(name);
        return launch(VideoConversationActivity.class,
                VideoConversationActivity.getConversationIntent(app(), room, user)).get();
    }

    /**
     * Ann counts as connected once her video fragment has logged exactly "ICE connected".
     */
    private static boolean annConnected() {
        return ShadowLog.getLogsForTag("VideoRtcFragment").stream()
                .anyMatch(l -> l.msg.equals("ICE connected"));
    }

    /** Who the signalling server has in the room, as its JSON list. */
    private static String members(String room) throws Exception {
        // Reads the server's state page whole, because "\A" makes the entire stream a single
        // token.
        try (Scanner in = new Scanner(new URL("https://signal.example:3600/").openStream())) {
            String state = in.useDelimiter("\\A").next();
            // The key is the quote, the room id, a quote and a colon, so the list starts
            // room.length()+3 after the key and ends at the next ']'. For {"220001":["Bob"]} the
            // key is at 1, the list starts at 10 and the result is ["Bob"]. A missing room gives
            // "[]".
            int at = state.indexOf("\"" + room + "\":");
            return at < 0 ? "[]" : state.substring(at + room.length() + 3, state.indexOf(']', at) + 1);
        }
    }

    /** The other participant: answers an offer it gets, makes one when asked. */
    static class Peer implements AppRTCClient.SignalingEvents, PeerConnection.Observer, SdpObserver {
        /**
         * Peer sends no media of its own, so both its offer and its answer ask only to receive
         * audio and video.
         */
        static final MediaConstraints RECEIVE = new MediaConstraints();
        static {
            RECEIVE.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
            RECEIVE.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        }
        /**
         * Field initialisers run before the constructor body, so the connection exists before the
         * client joins the room and signalling events start to arrive.
         */
        final PeerConnection pc = new PeerConnectionFactory().createPeerConnection(null, null, this);
        final WebSocketRTCClient client;
        /**
         * These fields are set in signalling and engine callbacks and read by the test thread's
         * waits, hence volatile.
         */
        volatile RtcRoom room;
        volatile UserLeave left;
        volatile boolean connected;

        Peer(String roomName, String name) {
            User user = new User();
            user.setName(name);
            client = new WebSocketRTCClient(this, new LooperExecutor(), user);
            client.connectToRoom(new RoomInfo(roomName));
        }

        @Override
        public void onConnectedToRoom(RtcRoom rtcRoom) {
            room = rtcRoom;
            // Answers at once only when the room says to answer and already holds an offer.
            // Otherwise an offer arrives later through onRemoteDescription, or Bob is told to make
            // one.
            if (rtcRoom.isNeedAnswer() && rtcRoom.getSdpOffer() != null) {
                onRemoteDescription(new SessionDescription(SessionDescription.Type.OFFER,
                        rtcRoom.getSdpOffer()));
            }
        }

        @Override
        public void onRemoteDescription(SessionDescription sdp) {
            // The remote description must be set before an answer can be created. An incoming
            // answer only completes Bob's own offer.
            pc.setRemoteDescription(this, sdp);
            if (sdp.type == SessionDescription.Type.OFFER) {
                pc.createAnswer(this, RECEIVE);
            }
        }

        @Override
        public void onRemoteCandidate(IceCandidate candidate) {
            pc.addIceCandidate(candidate);
        }

        @Override
        public void onUserLeave(UserLeave userLeave) {
            left = userLeave;
        }

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // Each description Bob creates becomes his local one and is sent through signalling as
            // an offer or an answer, by its type.
            pc.setLocalDescription(this, sdp);
            if (sdp.type == SessionDescription.Type.OFFER) {
                client.sendOfferSdp(sdp);
            } else {
                client.sendAnswerSdp(sdp);
            }
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            // Each local candidate goes to the other side as soon as the engine finds it.
            client.sendLocalIceCandidate(candidate);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            // The flag stays true once CONNECTED has been seen, even if a later state such as
            // DISCONNECTED follows.
            connected |= newState == PeerConnection.IceConnectionState.CONNECTED;
        }

        /**
         * The remaining callbacks are not needed for these tests and do nothing.
         */
        @Override public void onUserJoined(User user) { }
        @Override public void onChannelClose() { }
        @Override public void onChannelError(String description) { }
        @Override public void onSetSuccess() { }
        @Override public void onCreateFailure(String error) { }
        @Override public void onSetFailure(String error) { }
        @Override public void onSignalingChange(PeerConnection.SignalingState newState) { }
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState newState) { }
        @Override public void onAddStream(MediaStream stream) { }
    }
}
