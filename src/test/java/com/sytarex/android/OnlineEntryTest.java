/*
 * Covers the ways into an online meeting: a deep link given to HomeActivity.onNewIntent or its
 * conference button opens OnlineInputActivity, whose code comes from the link, a scanned result, a
 * typed value or an extra. enter clicks start_interview and waits for a new dialog that holds the
 * display name field. fill types into that dialog and presses button1. Each test reads the outcome
 * from the extras of the activity started next, the latest toast, or serverState. startService
 * runs first in every test, and login beforehand decides which fields and buttons appear.
 */
package com.sytarex.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sytarex.android.model.User;
import com.sytarex.android.online.AudioConversationActivity;
import com.sytarex.android.online.OnlineInputActivity;
import com.sytarex.android.online.VideoConversationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.sytarex.android.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Join a meeting by code (deep link, scan, typed), create a temporary meeting. */
@RunWith(RobolectricTestRunner.class)
public class OnlineEntryTest {

    /** Home's "meeting" link or its button opens the online screen, which logs in as a tourist. */
    private OnlineInputActivity open(String link) {
        // With a null link the conference button is clicked; otherwise the link arrives as an
        // ACTION_VIEW intent. Either way the OnlineInputActivity that HomeActivity starts is
        // returned.
        HomeActivity home = launch(HomeActivity.class, new Intent()).get();
        if (link == null) {
            home.findViewById(R.id.conference).performClick();
        } else {
            home.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        }
        return next(home, OnlineInputActivity.class);
    }

    /** Asks for the room type of the code on screen and waits for the dialog it brings. */
    private Dialog enter(OnlineInputActivity screen) throws Exception {
        // The dialog shown before the click is kept, so the wait passes only for a new dialog that
        // has the display name field.
        Dialog before = ShadowDialog.getLatestDialog();
        screen.findViewById(R.id.start_interview).performClick();
        waitFor("input dialog", () -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().findViewById(R.id.display_name) != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static void fill(Dialog dialog, String name, String password) {
        // A null argument leaves that field alone, so a hidden field can be skipped, while an
        // empty string is still typed.
        if (name != null) ((EditText) dialog.findViewById(R.id.display_name)).setText(name);
        if (password != null) ((EditText) dialog.findViewById(R.id.password)).setText(password);
        dialog.findViewById(R.id.button1).performClick();
    }

    /** The room lookup needs a session, so it also shows the tourist login reached the server. */
    @Test
    public void guestJoinsAudioRoomFromMeetingLinkWithName() throws Exception {
        startService();
        // The link's sytarex_code must fill the code field.
        OnlineInputActivity screen = open("sytarex://open?action=meeting&sytarex_code=1234");
        assertEquals("1234", text(screen, R.id.interview_code));
        Dialog dialog = enter(screen);
        // With no one logged in, the dialog asks for both a name and a password.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.display_name).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.password).getVisibility());
        fill(dialog, "Guest", "any");
        Intent next = awaitStarted(screen, AudioConversationActivity.class);
        assertEquals("1234", next.getStringExtra("EXTRA_ROOMID"));
        assertEquals("Guest", ((User) next.getSerializableExtra("EXTRA_USER")).getName());
    }

    @Test
    public void scannedPasswordRoomRetriesAfterWrongPasswordThenStartsVideo() throws Exception {
        startService();
        login("alice@example.com", "alice-pass1");
        OnlineInputActivity screen = open(null);
        screen.findViewById(R.id.qr_scanner).performClick();
        // The scanner screen's result carries a meeting link under "qrcode_result", and that link
        // supplies the code 9012.
        Intent scan = nextStarted(screen, CaptureActivity.class);
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("qrcode_result", "sytarex://open?action=meeting&sytarex_code=9012"));
        Dialog dialog = enter(screen);
        // A logged-in user is not asked for a name.
        assertEquals(View.GONE, dialog.findViewById(R.id.display_name).getVisibility());
        fill(dialog, null, "wrong");
        // A wrong password keeps the dialog open, shows a toast and starts no activity, so the
        // same dialog can be filled again.
        waitFor("retry", dialog::isShowing);
        assertEquals("Wrong meeting room password", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).peekNextStartedActivity());
        fill(dialog, null, "room-pass");
        Intent next = awaitStarted(screen, VideoConversationActivity.class);
        assertEquals("9012", next.getStringExtra("EXTRA_ROOMID"));
        assertEquals("alice@example.com", ((User) next.getSerializableExtra("EXTRA_USER")).getEmail());
    }

    @Test
    public void unknownRoomShowsTheServersMessage() throws Exception {
        startService();
        OnlineInputActivity screen = open(null);
        ((EditText) screen.findViewById(R.id.interview_code)).setText("99-99");
        screen.findViewById(R.id.start_interview).performClick();
        waitFor("toast", () -> "No such meeting room".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(screen).peekNextStartedActivity());
    }

    @Test
    public void userCreatesTemporaryMeetingsAndJoinsOneStraightAway() throws Exception {
        startService();
        login("alice@example.com", "alice-pass1");
        OnlineInputActivity screen = open(null);
        TextView created = screen.findViewById(R.id.create_result);
        // The create section is shown only when logged in; this test checks it is visible.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.create_conference).getVisibility());
        screen.findViewById(R.id.create_audio).performClick();
        waitFor("audio room", () -> created.getText().length() > 0);
        String audio = created.getText().toString();
        // The test expects the audio room name to begin with "432" and the video room number to be
        // at least 700001.
        assertTrue(audio, audio.startsWith("432"));
        screen.findViewById(R.id.create_video).performClick();
        // Waits for the text to change from the audio name, since both results go to the same
        // view.
        waitFor("video room", () -> !created.getText().toString().equals(audio));
        String video = created.getText().toString();
        assertTrue(video, Integer.parseInt(video) >= 700001);
        String state = serverState().toString();
        // The server state must hold both rooms as temporary ones, with the categories that match
        // the two buttons.
        assertTrue(state, state.contains("\"room_type\":\"temporary\",\"room_name\":\"" + audio + "\",\"category\":\"multi_audio\""));
        assertTrue(state, state.contains("\"room_name\":\"" + video + "\",\"category\":\"simple_video\""));

        ((EditText) screen.findViewById(R.id.interview_code)).setText(video);
        screen.findViewById(R.id.start_interview).performClick();
        // Joining the room just created starts the video screen without a dialog step.
        assertEquals(video, awaitStarted(screen, VideoConversationActivity.class).getStringExtra("EXTRA_ROOMID"));
    }

    @Test
    public void guestCannotCreateAndJoinsTemporaryRoomWithNameOnly() throws Exception {
        startService();
        login("alice@example.com", "alice-pass1");
        OnlineInputActivity owner = open(null);
        owner.findViewById(R.id.create_video).performClick();
        TextView created = owner.findViewById(R.id.create_result);
        waitFor("video room", () -> created.getText().length() > 0);
        String room = created.getText().toString();
        // Logging out after creating the room makes the join below a guest one.
        online().logout();

        OnlineInputActivity screen = launch(OnlineInputActivity.class,
                new Intent(app(), OnlineInputActivity.class).putExtra("extra_code", room)).get();
        // A guest does not see the create section.
        assertEquals(View.GONE, screen.findViewById(R.id.create_conference).getVisibility());
        Dialog dialog = enter(screen);
        // Joining this temporary room asks for no password, only a name.
        assertEquals(View.GONE, dialog.findViewById(R.id.password).getVisibility());
        // An empty name gets the please_input_password toast and leaves the dialog open.
        fill(dialog, "", null);
        assertEquals(screen.getString(R.string.please_input_password), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        fill(dialog, "Visitor", null);
        Intent next = awaitStarted(screen, VideoConversationActivity.class);
        assertEquals(room, next.getStringExtra("EXTRA_ROOMID"));
        assertEquals("Visitor", ((User) next.getSerializableExtra("EXTRA_USER")).getName());
    }
}
