/*
 * Runs the meeting room's chat and shared documents under Robolectric, with a second Firebase
 * client acting as Bob. Each test logs Alice in and opens AudioConversationActivity through
 * joinMeeting, which keeps the controller so leave() can close the activity after every test.
 * Bob's client watches or writes the room's chat or share location, and waitFor polls until each
 * side sees the other's change. The file list, the rows the chat adapter draws, and the downloaded
 * files are then compared with what the document server serves from stubs/server/docs.
 */
package com.sytarex.android.chat;

import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.firebase.client.ChildEventListener;
import com.firebase.client.Config;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.firebase.client.core.RepoManager;
import com.firebase.client.utilities.ParsedUrl;
import com.firebase.client.utilities.Utilities;
import com.sytarex.android.R;
import com.sytarex.android.online.AudioConversationActivity;
import com.sytarex.android.online.FileListFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import static com.sytarex.android.AppTestSupport.*;
import static org.junit.Assert.*;

/** Chat and documents in a meeting room, between the app and a second Firebase client. */
@RunWith(RobolectricTestRunner.class)
public class MeetingChatAndDocumentsTest {
    /**
     * The same room id goes into the meeting intent and into Bob's chat and share locations, so
     * both clients meet at the same place.
     */
    private static final String ROOM = "1234";
    /**
     * The document id is appended to this base; a download is stored as <id>.pdf under the
     * external "sytarex" folder, as the document test checks.
     */
    private static final String DOCS = "https://service.example/document/download/";

    /**
     * Set by joinMeeting and closed in leave(); it stays null when a test fails before the launch.
     */
    private ActivityController<AudioConversationActivity> mMeeting;

    /** Logs Alice in through the service and opens the audio meeting the way the online screen does. */
    private AudioConversationActivity joinMeeting() throws Exception {
        // The service must be running before login, and online() supplies the logged-in user that
        // goes into the intent.
        startService();
        login("alice@example.com", "alice-pass1");
        mMeeting = launch(AudioConversationActivity.class,
                AudioConversationActivity.getConversationIntent(app(), ROOM, online().getUser()));
        return mMeeting.get();
    }

    /** Another client: the same library with its own config, so its own connection to the server. */
    private static Firebase otherClient(String url) {
        // parseUrl splits the URL into the repo to connect to and the path inside it; the new
        // Firebase points at that path.
        ParsedUrl parsed = Utilities.parseUrl(url);
        return new Firebase(RepoManager.getRepo(new Config(), parsed.repoInfo), parsed.path);
    }

    @After
    public void leave() {
        if (mMeeting != null) {
            // Takes the activity through the end of its lifecycle, so no meeting outlives its
            // test.
            mMeeting.pause().stop().destroy();
        }
    }

    @Test
    public void chatReachesTheOtherClientInOwnAndPeerRows() throws Exception {
        AudioConversationActivity meeting = joinMeeting();
        Firebase bob = otherClient(IChatDefines.URI_FIRE_BASE_CHAT + ROOM);
        // Bob's listener can add entries while the test thread scans the list, which this list
        // type allows without ConcurrentModificationException.
        final List<Chat> bobGot = new CopyOnWriteArrayList<>();
        bob.addChildEventListener(new ChildEventListener() {
            public void onChildAdded(DataSnapshot s, String previous) { bobGot.add(s.getValue(Chat.class)); }
            public void onChildChanged(DataSnapshot s, String previous) { }
            public void onChildRemoved(DataSnapshot s) { }
            public void onChildMoved(DataSnapshot s, String previous) { }
            public void onCancelled(FirebaseError e) { }
        });
        View chat = fragment(meeting, ChatFragment.class).getView();
        ListView list = chat.findViewById(android.R.id.list);
        // The list carries a header, so its adapter is a HeaderViewListAdapter. Unwrapping it
        // gives the ChatListAdapter, whose positions skip the header.
        ChatListAdapter adapter = (ChatListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        EditText input = chat.findViewById(R.id.input);
        // Send is pressed with the input empty first; the assertNull below checks that nothing
        // went out for it.
        chat.findViewById(R.id.send).performClick();
        input.setText("Hello from Alice");
        chat.findViewById(R.id.send).performClick();
        // A send clears the input.
        assertEquals("", input.getText().toString());
        waitFor("Bob to get Alice's message", () -> find(bobGot, "Hello from Alice") != null);
        Chat sent = find(bobGot, "Hello from Alice");
        // Name and id come from Alice's profile as the service returned it at login.
        assertEquals("Alice Chen", sent.getName());
        assertEquals("u1001", sent.getUser_id());
        // Writes arrive in order, so an empty message sent first would be here by now.
        assertNull(find(bobGot, ""));

        // Bob pushes a message under his own user id, so Alice's adapter must draw it as a peer
        // row.
        bob.push().setValue(new Chat("Hi Alice, Bob here", "u1002", "Bob Li"));
        waitFor("Bob's message in Alice's list", () -> row(adapter, list, "Hi Alice, Bob here") != null);
        // The row is built with no convertView, so it is a fresh view filled only from this item.
        View own = row(adapter, list, "Hello from Alice");
        // Alice's own message shows the self container and hides the peer one; Bob's row below is
        // the reverse.
        assertEquals(View.VISIBLE, own.findViewById(R.id.self_container).getVisibility());
        assertEquals(View.GONE, own.findViewById(R.id.peer_container).getVisibility());
        assertEquals("Hello from Alice", ((TextView) own.findViewById(R.id.des_self)).getText().toString());
        View peer = row(adapter, list, "Hi Alice, Bob here");
        assertEquals(View.VISIBLE, peer.findViewById(R.id.peer_container).getVisibility());
        assertEquals(View.GONE, peer.findViewById(R.id.self_container).getVisibility());
        assertEquals("Hi Alice, Bob here", ((TextView) peer.findViewById(R.id.des_peer)).getText().toString());
    }

    /**
     * Returns the first chat whose content equals the text exactly, or null. Calling equals on the
     * argument also copes with a chat that has null content.
     */
    private static Chat find(List<Chat> chats, String content) {
        for (Chat chat : chats) {
            if (content.equals(chat.getContent())) {
                return chat;
            }
        }
        return null;
    }

    /** The list's row for the message, as the adapter fills it. */
    private static View row(ChatListAdapter adapter, ListView list, String content) {
        // Loops over adapter positions and builds the matching row with getView, as the list
        // would.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (content.equals(adapter.getItem(i).getContent())) {
                return adapter.getView(i, null, list);
            }
        }
        return null;
    }

    @Test
    public void documentsAreListedDownloadedShownAndSharedBetweenClients() throws Exception {
        // Deletes earlier downloads, so the byte checks below only see files written in this run.
        File root = new File(Environment.getExternalStorageDirectory(), "sytarex");
        new File(root, "doc-1.pdf").delete();
        new File(root, "doc-2.pdf").delete();
        AudioConversationActivity meeting = joinMeeting();
        // Bob watches the room's share location, where a single ViewPDF names the document the
        // room is viewing.
        Firebase bob = otherClient(IChatDefines.URI_FIRE_BASE_SHARE + ROOM);
        final AtomicReference<ViewPDF> bobSees = new AtomicReference<>();
        bob.addValueEventListener(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) { bobSees.set(s.getValue(ViewPDF.class)); }
            public void onCancelled(FirebaseError e) { }
        });

        meeting.findViewById(R.id.files).performClick();
        waitFor("the file list", () -> fragment(meeting, FileListFragment.class) != null);
        ListView files = fragment(meeting, FileListFragment.class).getDialog().findViewById(R.id.list);
        // The server lists two documents; row 1 is "Company handbook.pdf", which is document
        // doc-2.
        assertEquals(2, files.getAdapter().getCount());
        View second = files.getAdapter().getView(1, null, files);
        assertEquals("Company handbook.pdf", ((TextView) second.findViewById(R.id.text)).getText().toString());
        // Choosing a row closes the file dialog and shares the choice with the room.
        files.performItemClick(second, 1, 1);
        idle();
        assertNull(fragment(meeting, FileListFragment.class));

        TextView name = meeting.findViewById(R.id.docNameText);
        waitFor("Bob to see the share", () -> bobSees.get() != null
                && "Company handbook.pdf".equals(bobSees.get().getName()));
        // The shared URL is stored encoded; once decoded it is the base plus "doc-2".
        assertEquals(DOCS + "doc-2", URLDecoder.decode(bobSees.get().getUrl(), "UTF-8"));
        waitFor("the chosen document", () -> "Company handbook.pdf".equals(name.getText().toString()));
        // The download is saved as doc-2.pdf and matches the served company-handbook.pdf byte for
        // byte.
        assertSameBytes("company-handbook.pdf", new File(root, "doc-2.pdf"));

        // Bob overwrites the share with doc-1, and Alice's screen must follow: it shows the new
        // name and downloads doc-1.pdf.
        bob.setValue(new ViewPDF("Interview guide.pdf", ViewPDF.OPTION_URL, DOCS + "doc-1"));
        waitFor("Bob's document", () -> "Interview guide.pdf".equals(name.getText().toString()));
        assertSameBytes("interview-guide.pdf", new File(root, "doc-1.pdf"));
    }

    @Test
    public void documentsThatCannotBeHadAreNotShown() throws Exception {
        // A shared document the server does not have only leads to a toast: the name shown does
        // not change and no file is left behind.
        AudioConversationActivity meeting = joinMeeting();
        TextView name = meeting.findViewById(R.id.docNameText);
        otherClient(IChatDefines.URI_FIRE_BASE_SHARE + ROOM)
                .setValue(new ViewPDF("Missing.pdf", ViewPDF.OPTION_URL, DOCS + "doc-missing"));
        String cannotOpen = meeting.getString(R.string.cannot_open_document);
        waitFor("the failed download", () -> ShadowToast.showedToast(cannotOpen));
        assertNotEquals("Missing.pdf", name.getText().toString());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "sytarex/doc-missing.pdf").exists());

        // After logout the file list request fails, so a toast is shown and no dialog opens.
        online().logout();
        meeting.findViewById(R.id.files).performClick();
        String failed = meeting.getString(R.string.toast_get_info_failed);
        waitFor("the failed list", () -> ShadowToast.showedToast(failed));
        assertNull(fragment(meeting, FileListFragment.class));
    }

    /**
     * Served documents are read from stubs/server/docs, relative to the directory the tests run
     * in.
     */
    private static void assertSameBytes(String served, File downloaded) throws Exception {
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/docs", served)),
                Files.readAllBytes(downloaded.toPath()));
    }
}
