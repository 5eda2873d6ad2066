/*
 * End-to-end tests of the audio meeting against a Janus audiobridge stub. The app joins room 1234
 * from AudioConversationActivity, and extra participants join through the app's own
 * JanusWebsocketRtcClient and record what the room reports to them. The test thread polls, through
 * waitFor, the state that callbacks, the waveform and the participant list expose. @After
 * disconnects every peer in mPeers and clears the fake microphone source, so neither carries into
 * a later test. A second test checks that two requests made back to back get separate transaction
 * ids.
 */
package com.sytarex.android;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sytarex.android.apprtc.JanusParticipant;
import com.sytarex.android.apprtc.JanusRTCClient;
import com.sytarex.android.apprtc.JanusWebsocketRtcClient;
import com.sytarex.android.apprtc.LooperExecutor;
import com.sytarex.android.apprtc.PeerConnectionClient;
import com.sytarex.android.apprtc.model.RtcRoom;
import com.sytarex.android.apprtc.model.UserLeave;
import com.sytarex.android.model.User;
import com.sytarex.android.online.AudioConversationActivity;
import com.sytarex.android.online.AudioRtcFragment;
import com.sytarex.android.views.WaveformView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.sytarex.android.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

/** The audio meeting through Janus's audiobridge (stubs/janus, started by start-servers.sh). */
@RunWith(RobolectricTestRunner.class)
public class AudioMeetingTest {
    private final List<Peer> mPeers = new ArrayList<>();

    @After
    public void leave() {
        for (Peer peer : mPeers) {
            peer.client.disconnectFromRoom();
        }
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void joinListMuteInputLevelAndLeave() throws Exception {
        startService();
        // A loud microphone: every byte 0x40.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // The whole requested range is filled and size is returned, so every read is a
                // full buffer of the same non-zero sample and the shown level stays high.
                Arrays.fill(data, offset, offset + size, (byte) 0x40);
                return size;
            }
        });
        User guest = new User();
        guest.setName("Erin Guest");
        // The guest user and code 1234 go in through the activity's own intent builder, the way
        // the app opens a meeting.
        ActivityController<AudioConversationActivity> controller = launch(
                AudioConversationActivity.class, AudioConversationActivity
                        .getConversationIntent(app(), "1234", guest));
        AudioConversationActivity activity = controller.get();
        AudioRtcFragment fragment = fragment(activity, AudioRtcFragment.class);
        final ListView list = fragment.getView().findViewById(android.R.id.list);
        final WaveformView wave = fragment.getView().findViewById(R.id.waveform_view);

        // Session, plugin, room; then the offer goes out and Janus's answer is applied.
        waitFor("Janus's answer", () -> {
            // The peer connection lives in PeerConnectionClient's singleton and is read by
            // reflection. The call counts as set up once it holds a remote description of type
            // ANSWER.
            PeerConnection pc = ReflectionHelpers.getField(PeerConnectionClient.getInstance(), "mPeerConnection");
            return pc != null && pc.getRemoteDescription() != null
                    && pc.getRemoteDescription().type == SessionDescription.Type.ANSWER;
        });
        // updateAmplitude clamps its input to the range 0.03 to 1, so a value above 0.5 shows that
        // the loud input reached the view.
        waitFor("the input level", () -> wave.getAmplitude() > 0.5f);

        // A second participant joins and leaves; the list follows.
        Peer frank = join(1234, "Frank Peer");
        // names rebuilds every row from the adapter, so each poll sees the list's current
        // contents.
        waitFor("Frank in the list", () -> names(list).contains("Frank Peer"));
        frank.client.disconnectFromRoom();
        waitFor("Frank gone from the list", () -> !names(list).contains("Frank Peer"));

        // Mute goes to the room through configure: another participant sees it.
        final Peer grace = join(1234, "Grace Peer");
        // Grace's join reply lists the participants already in the room, and that list is where
        // Erin's id comes from.
        final long erin = grace.idOf("Erin Guest");
        fragment.getView().findViewById(R.id.mute).performClick();
        // Grace learns of the mute only through her onUserUpdated, so this wait shows that the
        // mute reached the room.
        waitFor("Erin muted", () -> grace.mutedIds.contains(erin));
        assertEquals(R.drawable.icon_stop_audio_on,
                shadowOf(((ImageView) fragment.getView().findViewById(R.id.mute))
                        .getDrawable()).getCreatedFromResId());

        // Back asks first; leaving closes the socket (Janus drops Erin) and the peer connection.
        activity.onBackPressed();
        idle();
        // Back on its own only opens the confirm dialog. The activity keeps running until button1
        // is pressed.
        assertFalse(activity.isFinishing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.button1).performClick();
        idle();
        assertTrue(activity.isFinishing());
        // After the lifecycle reaches destroy, Grace must see Erin leave and the singleton's
        // mPeerConnection must become null.
        controller.pause().stop().destroy();
        waitFor("Erin leaving the room", () -> grace.leftIds.contains(erin));
        waitFor("the peer connection closed",
                () -> ReflectionHelpers.getField(PeerConnectionClient.getInstance(), "mPeerConnection") == null);
    }

    @Test
    public void requestsMadeInOneMillisecondKeepTheirOwnTransaction() throws Exception {
        // A client with no events and no user is enough here, because only appendActions and the
        // mActions map are used.
        JanusWebsocketRtcClient client = new JanusWebsocketRtcClient(null, new LooperExecutor(), null);
        // Back to back, as an offer and its first candidate go out; each reply is looked up by
        // its transaction.
        JSONObject offer = ReflectionHelpers.callInstanceMethod(client, "appendActions",
                from(String.class, "message"), from(JSONObject.class, new JSONObject()));
        JSONObject candidate = ReflectionHelpers.callInstanceMethod(client, "appendActions",
                from(String.class, "trickle"), from(JSONObject.class, new JSONObject()));
        // mActions maps each transaction to the action that made it. If the two ids were equal,
        // the second put would replace the first, and the offer's lookup would give trickle.
        Map<?, ?> actions = ReflectionHelpers.getField(client, "mActions");
        assertEquals("message", actions.get(offer.getString("transaction")));
        assertEquals("trickle", actions.get(candidate.getString("transaction")));
        client.disconnectFromRoom();
    }

    /** A participant through the app's own Janus client, joined once the call returns. */
    private Peer join(long room, String name) throws Exception {
        final Peer peer = new Peer(room, name);
        mPeers.add(peer);
        // joined is set by onJoinedRoom, at the end of the chain connectToRoom, onConnectedToRoom,
        // attachPlugin, onAttachedToRoom, joinRoom.
        waitFor(name + " joining", () -> peer.joined != null);
        return peer;
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.text)).getText().toString());
        }
        return names;
    }

    static class Peer implements JanusRTCClient.SignalingEvents {
        final JanusWebsocketRtcClient client;
        final long room;
        final String name;
        /**
         * joined is volatile so that a list set in a callback is seen by the thread that polls it.
         * The two id lists are copy-on-write for the same reason.
         */
        volatile List<JanusParticipant> joined;
        final List<Long> mutedIds = new CopyOnWriteArrayList<>();
        final List<Long> leftIds = new CopyOnWriteArrayList<>();

        Peer(long room, String name) {
            this.room = room;
            this.name = name;
            User user = new User();
            user.setName(name);
            client = new JanusWebsocketRtcClient(this, new LooperExecutor(), user);
            // connectToRoom starts the chain that the callbacks below continue. The constructor
            // returns before the join completes.
            client.connectToRoom(null);
        }

        long idOf(String display) {
            for (JanusParticipant participant : joined) {
                if (display.equals(participant.getName())) {
                    return participant.getID();
                }
            }
            // This is thrown when the name is not among the participants this peer saw when it
            // joined.
            throw new AssertionError(display + " not in the room");
        }

        @Override public void onConnectedToRoom(RtcRoom rtcRoom) { client.attachPlugin(); }
        @Override public void onAttachedToRoom() { client.joinRoom(room, name); }
        @Override public void onJoinedRoom(ArrayList<JanusParticipant> list) { joined = list; }
        @Override public void onUserJoined(ArrayList<JanusParticipant> list) { }
        @Override public void onUserLeft(long id) { leftIds.add(id); }
        @Override public void onUserLeave(UserLeave userLeave) { }
        @Override public void onRemoteDescription(SessionDescription sdp) { }
        @Override public void onChannelClose() { }
        @Override public void onChannelError(String description) { }

        /**
         * Only muted participants are recorded, and ids are never removed, so mutedIds holds
         * everyone who was reported muted at some point.
         */
        @Override
        public void onUserUpdated(ArrayList<JanusParticipant> list) {
            for (JanusParticipant participant : list) {
                if (participant.isMuted()) {
                    mutedIds.add(participant.getID());
                }
            }
        }
    }
}
