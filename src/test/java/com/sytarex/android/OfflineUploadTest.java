/*
 * Drives the offline interview flow under Robolectric and checks it from three sides: the rows of
 * the video table read through UploadTask, the uploads and statuses the server records in
 * serverState, and the notification with id 1000. Each test calls start with a network type, which
 * loads the interview through ServiceCaller. answer then writes random bytes at the save path the
 * offline service gives for a question and queues that file with the transfer service. wifiComes
 * replays a connectivity change and hands any queued service starts to the running controller.
 * start must run first, since every helper reads the service, caller and interview fields it sets.
 */
package com.sytarex.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sytarex.android.model.OfflineInterview;
import com.sytarex.android.model.OfflineQuestion;
import com.sytarex.android.service.ServiceCaller;
import com.sytarex.android.service.SytarexService;
import com.sytarex.android.service.trans.IOfflineTransService;
import com.sytarex.android.service.trans.IVideoDefines;
import com.sytarex.android.service.trans.UploadTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import static com.sytarex.android.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Background upload of the recorded answers, resumed on a connectivity change; its notification,
 * the upload list and the finish screen; the interview history.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineUploadTest {
    /**
     * The interview code every test loads, so all tests work on the same stored interview.
     */
    static final String CODE = "135790";

    /**
     * Set by start; wifiComes delivers each intent started with startService to this controller.
     */
    ServiceController<SytarexService> service;
    ServiceCaller caller;
    OfflineInterview interview;

    /** Starts the service and loads the interview through the offline service, which stores it. */
    OfflineInterview start(int network) throws Exception {
        // The network type is set before the service starts, so the service comes up under it.
        setNetwork(network);
        service = startService();
        caller = new ServiceCaller(app().getServiceManager());
        return interview = callService("the interview",
                callback -> caller.getOfflineInterviewService().getInterview(CODE, callback));
    }

    /** Writes an answer file where the answer screen records it and hands it to the upload. */
    byte[] answer(int index, boolean wifiOnly) throws Exception {
        OfflineQuestion q = interview.getQuestion(index);
        String path = caller.getOfflineInterviewService().getSavePath(q.getID());
        // The sizes differ by index (200000 bytes for question 0, 200001 for question 1), so the
        // two answer files can never be equal; random bytes make the comparison with the server's
        // copy meaningful.
        byte[] data = new byte[200000 + index];
        new Random().nextBytes(data);
        Files.write(new File(path).toPath(), data);
        IOfflineTransService trans = caller.getOfflineTransService();
        // uploadItem gets the negation of wifiOnly, so a wifi-only answer is queued with false;
        // the call must return true.
        assertTrue(trans.uploadItem(!wifiOnly, q.getID(), interview.getCandidateInterviewID(), path, q.getTitle()));
        return data;
    }

    /** The uploads the server has had, the later ones for this interview only. */
    int uploads() throws Exception {
        // Only entries for this interview are counted, so taking a count before and after an
        // action gives the uploads the action caused, e.g. 3 before and 4 after one answer.
        int n = 0;
        for (JsonElement u : serverState().getAsJsonArray("uploads")) {
            n += u.getAsJsonObject().get("candidate_interview_id").getAsString()
                    .equals(interview.getCandidateInterviewID()) ? 1 : 0;
        }
        return n;
    }

    /** The file the server kept for the question, from an upload after the given count. */
    byte[] uploaded(int after, String question) throws Exception {
        int n = 0;
        for (JsonElement e : serverState().getAsJsonArray("uploads")) {
            JsonObject u = e.getAsJsonObject();
            // Because of short-circuiting, n++ runs only for this interview's entries and the
            // question is checked only once n had reached after; with after = 2 the first two
            // matching uploads are skipped.
            if (u.get("candidate_interview_id").getAsString().equals(interview.getCandidateInterviewID())
                    && n++ >= after && u.get("question_id").getAsString().equals(question)) {
                // Every upload this returns must say it came from android.
                assertEquals("android", u.get("system").getAsString());
                // Reads the file at the path the server recorded; the method returns null when no
                // later upload for the question exists.
                return Files.readAllBytes(new File(u.get("file").getAsString()).toPath());
            }
        }
        return null;
    }

    /** The rows of the video table as "status/error_code/current_size>0" strings, oldest first. */
    static String rows() {
        StringBuilder sb = new StringBuilder();
        // Ordering by _id puts the oldest row first; the try block closes the cursor.
        try (Cursor c = app().getContentResolver().query(UploadTask.getContentUri(), null, null, null, "_id")) {
            while (c.moveToNext()) {
                UploadTask t = new UploadTask(c);
                // Example: two rows give "2/0/false,0/0/true", and an empty table gives "", which
                // the tests use to mean every row was removed.
                sb.append(sb.length() == 0 ? "" : ",").append(t.getInt("status")).append('/')
                        .append(t.getInt("error_code")).append('/').append(t.getLong("current_size") > 0);
            }
        }
        return sb.toString();
    }

    /**
     * Wi-Fi comes up and the system says so; what was started with startService meanwhile is
     * handed to the running service, as the system does.
     */
    void wifiComes() {
        // The network is switched before the broadcast, so whatever handles it sees Wi-Fi.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the pending main looper work, so the receiver has handled the broadcast before the
        // started intents are collected.
        idle();
        Intent intent;
        // Robolectric only records startService calls, so each one is taken from the shadow and
        // delivered as a start command with start id 1.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    @Test
    public void answersAreUploadedWholeAndTheInterviewIsMarkedDone() throws Exception {
        start(ConnectivityManager.TYPE_WIFI);
        int before = uploads();
        byte[] first = answer(0, true);
        // One row with status 0, error code 0 and some bytes sent; the first answer's server copy
        // must equal what was written.
        waitFor("the first answer uploaded", () -> rows().equals("0/0/true"));
        assertArrayEquals(first, uploaded(before, interview.getQuestion(0).getID()));

        byte[] second = answer(1, false);
        // The second answer may go over any network; once it is in, the table is empty.
        waitFor("all answers in", () -> rows().isEmpty());
        assertArrayEquals(second, uploaded(before, interview.getQuestion(1).getID()));
        // The rows are deleted just before the server is told.
        waitFor("the status update", () -> serverState().getAsJsonObject("statuses").has(interview.getCandidateInterviewID()));
        JsonElement status = serverState().getAsJsonObject("statuses").get(interview.getCandidateInterviewID());
        assertEquals("success", status.getAsString());
        // The finished rows are deleted with their files.
        assertFalse(new File(caller.getOfflineInterviewService().getSavePath(interview.getQuestion(0).getID())).exists());
    }

    /**
     * On mobile data the wifi-only answer must wait. Its file is then deleted, so when Wi-Fi comes
     * the resumed upload fails without sending anything.
     */
    @Test
    public void onMobileDataOnlyWifiOnlyAnswersWaitAndAMissingFileFailsOnWifi() throws Exception {
        start(ConnectivityManager.TYPE_MOBILE);
        int before = uploads();
        answer(0, true);
        byte[] second = answer(1, false);
        // The wifi-only row stays with nothing sent, while the row allowed on mobile data reaches
        // 0/0/true.
        waitFor("the answer allowed on mobile data", () -> rows().equals("2/0/false,0/0/true"));
        assertArrayEquals(second, uploaded(before, interview.getQuestion(1).getID()));
        // Exactly one upload reached the server: the one allowed on mobile data.
        assertEquals(before + 1, uploads());

        new File(caller.getOfflineInterviewService().getSavePath(interview.getQuestion(0).getID())).delete();
        wifiComes();
        // Only the first row changes, to 3/1/false; the finished row is untouched.
        waitFor("the failure after the change", () -> rows().equals("3/1/false,0/0/true"));
        waitFor("the failed notice", () -> app().getString(R.string.msg_trans_failed, 1).equals(notice()));
        // The upload count is unchanged, so the failed row sent nothing.
        assertEquals(before + 1, uploads());
    }

    static Notification notification() {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads notification id 1000 from the shadow manager; it is null until one has been
        // posted.
        return shadowOf(nm).getNotification(1000);
    }

    static String notice() {
        Notification n = notification();
        // Returns null rather than throwing when nothing is posted, so waitFor can keep polling
        // with equals.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The texts of a list row as the screen's adapter shows it, joined with "|". */
    static String item(ListView list, int position, int... ids) {
        // A null convertView makes the adapter build a fresh row, so each call shows the adapter's
        // current data. The texts follow the order of the ids, e.g. title and des give
        // "title|waiting".
        View view = list.getAdapter().getView(position, null, list);
        StringBuilder sb = new StringBuilder();
        for (int id : ids) {
            sb.append(sb.length() == 0 ? "" : "|").append(((TextView) view.findViewById(id)).getText());
        }
        return sb.toString();
    }

    static ProgressBar progress(View row) {
        return row.findViewById(R.id.progress);
    }

    @Test
    public void noticeFollowsTheUploadsAndLeadsToTheUploadList() throws Exception {
        start(ConnectivityManager.TYPE_MOBILE);
        answer(0, true);
        String title = interview.getQuestion(0).getTitle();
        // One wifi-only answer on mobile data gives a waiting notice formatted with the count 1;
        // its content intent must lead to the upload list.
        waitFor("the waiting notice", () -> app().getString(R.string.msg_trans_waiting, 1).equals(notice()));
        Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(OfflineTransActivity.class.getName(), tap.getComponent().getClassName());
        ListView all = launch(OfflineTransActivity.class, tap).get().findViewById(android.R.id.list);
        String waiting = title + "|" + app().getString(R.string.waiting);
        waitFor("the waiting row", () -> all.getCount() == 1 && item(all, 0, R.id.title, R.id.des).equals(waiting));
        // The same row, rebound once the uploader has marked it uploading half way, shows its bar.
        View row = all.getAdapter().getView(0, null, all);
        // With no selection the update changes every row, here the single one; 100000 bytes of a
        // 200000-byte file is 50 percent.
        ContentValues uploading = new ContentValues();
        uploading.put("status", IVideoDefines.STATUS_UPLOADING);
        uploading.put("current_size", 100000L);
        app().getContentResolver().update(UploadTask.getContentUri(), uploading, null, null);
        waitFor("the uploading row", () -> progress(all.getAdapter().getView(0, null, all)).getProgress() == 50);
        // The row built before the update is passed back in as convertView, which checks that a
        // reused view is rebound: bar shown at 50 and an empty description.
        all.getAdapter().getView(0, row, all);
        assertEquals(View.VISIBLE, progress(row).getVisibility());
        assertEquals(50, progress(row).getProgress());
        assertEquals("", ((TextView) row.findViewById(R.id.des)).getText().toString());

        wifiComes();
        waitFor("the success notice", () -> app().getString(R.string.msg_trans_success, 1).equals(notice()));
        String done = title + "|" + app().getString(R.string.upload_succeed);
        // The list already on screen picks up the change without being relaunched.
        waitFor("the uploaded row", () -> item(all, 0, R.id.title, R.id.des).equals(done));

        // The finish screen opens the list of this interview's uploads and closes.
        OfflineFinishActivity finish = launch(OfflineFinishActivity.class,
                new Intent().putExtra("extra_interview", interview)).get();
        finish.findViewById(R.id.view_trans).performClick();
        ListView mine = next(finish, OfflineTransActivity.class).findViewById(android.R.id.list);
        assertTrue(finish.isFinishing());
        waitFor("the interview's row", () -> mine.getCount() == 1 && item(mine, 0, R.id.title, R.id.des).equals(done));

        // The second answer completes the interview, so the notice becomes the finished text and
        // now leads to the input screen. The list empties because the rows are deleted.
        answer(1, false);
        waitFor("the finished notice", () -> app().getString(R.string.msg_trans_finished).equals(notice()));
        tap = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(OfflineInputActivity.class.getName(), tap.getComponent().getClassName());
        waitFor("the emptied list", () -> mine.getCount() == 0);
    }

    @Test
    public void historyFromTheInputScreenListsTheStoredInterviews() throws Exception {
        // start has already stored the interview, so the history screen opened from the input
        // screen must list exactly one entry. The description joins the question count and time
        // cost with two spaces.
        start(ConnectivityManager.TYPE_WIFI);
        OfflineInputActivity input = launch(OfflineInputActivity.class, new Intent()).get();
        input.findViewById(R.id.history).performClick();
        ListView list = next(input, InterviewHistoryActivity.class).findViewById(android.R.id.list);
        waitFor("the stored interview", () -> list.getCount() == 1);
        assertEquals("Sales Representative|Blue Harbor Foods|"
                + app().getString(R.string.des_question_count, "2") + "  " + app().getString(R.string.des_time_cost, "3"),
                item(list, 0, R.id.position, R.id.company_name, R.id.des));
    }
}
