/*
 * Walks the offline interview screens in the order a candidate meets them, driving each by clicks,
 * touches and Robolectric's main-looper clock. It checks what ends up on the device: interview and
 * upload rows read through the content resolver, recording paths on external storage, and the
 * invite codes the server state lists as disabled. The private helpers at the end act for the
 * system and the user: a surface appearing, a slide gesture, a QR preview frame. Time moves only
 * through idleMainLooper, so the screens' timers and count-downs run exactly as far as each test
 * allows.
 */
package com.sytarex.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sytarex.android.model.OfflineInterview;
import com.sytarex.android.online.OnlineInputActivity;
import com.sytarex.android.service.offline.Interview;
import com.sytarex.android.service.trans.IVideoDefines;
import com.sytarex.android.service.trans.UploadTask;
import com.sytarex.android.views.RecordSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static com.sytarex.android.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * QR scan, the offline interview from its code to the finish screen, leaving an interview screen.
 * Invite codes 470100 and 470200 are this class's own: each is disabled here.
 */
@RunWith(RobolectricTestRunner.class)
// The answer screen times itself with System.currentTimeMillis: instrumented, it runs on
// Robolectric's clock like the rest of the device.
@Config(instrumentedPackages = "com.sytarex.android.OfflineAnswerActivity")
public class OfflineInterviewTest {

    @Test
    public void scannedQrCodeFillsTheOfflineAndOnlineCodeFields() throws Exception {
        startService();
        // A link with the app's host and an offline action; the code fields are filled from its
        // sytarex_code parameter.
        String link = "https://app.example/i?action=offline&sytarex_code=246810";
        OfflineInputActivity offline = launch(OfflineInputActivity.class, new Intent()).get();
        offline.findViewById(R.id.qr_scanner).performClick();
        Intent scan = nextStarted(offline, CaptureActivity.class);
        // Robolectric only records the started intent, so the scanner screen is launched from it
        // by hand.
        CaptureActivity capture = launch(CaptureActivity.class, scan).get();
        // The surface callbacks run first; the camera's preview is checked only after the surface
        // exists.
        startSurface(capture.findViewById(R.id.preview_view));
        // The camera is read from the mCamera field by reflection.
        Camera camera = ReflectionHelpers.getField(capture, "mCamera");
        assertTrue(shadowOf(camera).isPreviewing());
        // A frame sized to the camera's preview size makes the decoder see the link as a real scan
        // would.
        shadowOf(camera).invokePreviewCallback(qrFrame(camera.getParameters().getPreviewSize(), link));
        // Decoding finishes off the main thread; the scanner finishing marks its result as ready.
        waitFor("the scan result", capture::isFinishing);
        Intent result = shadowOf(capture).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());

        // The scan result is delivered back as if the scanner had returned to the input screen.
        shadowOf(offline).receiveResult(scan, Activity.RESULT_OK, result);
        // The offline field groups the code in threes.
        assertEquals("246-810", text(offline, R.id.interview_code));

        OnlineInputActivity online = launch(OnlineInputActivity.class, new Intent()).get();
        online.findViewById(R.id.qr_scanner).performClick();
        // The same result given to the online screen fills its field without grouping.
        shadowOf(online).receiveResult(nextStarted(online, CaptureActivity.class), Activity.RESULT_OK, result);
        assertEquals("246810", text(online, R.id.interview_code));

        // A link from another host is refused with a toast, and the code already in the field
        // stays.
        offline.findViewById(R.id.qr_scanner).performClick();
        shadowOf(offline).receiveResult(nextStarted(offline, CaptureActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("qrcode_result", "https://elsewhere.example/i?sytarex_code=135790"));
        assertEquals(offline.getString(R.string.invalid_qrcode), ShadowToast.getTextOfLatestToast());
        assertEquals("246-810", text(offline, R.id.interview_code));
    }

    @Test
    public void emptyOrUnknownCodeOnlyShowsAToast() throws Exception {
        startService();
        OfflineInputActivity input = launch(OfflineInputActivity.class, new Intent()).get();
        // With the field empty, the start button only shows a toast.
        input.findViewById(R.id.start_interview).performClick();
        assertEquals(input.getString(R.string.toast_please_input_interview_code),
                ShadowToast.getTextOfLatestToast());
        ((EditText) input.findViewById(R.id.interview_code)).setText("999999");
        // An unknown code is checked with the server, so its toast is awaited; no screen is
        // started.
        input.findViewById(R.id.start_interview).performClick();
        waitFor("the failure toast", () -> "Invalid invite code".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(input).getNextStartedActivity());
    }

    /** The whole interview in the app's order: code, tips and consent, each question, finish. */
    @Test
    public void interviewRunsFromItsCodeThroughEveryQuestionToTheFinishScreen() throws Exception {
        startService();
        // On Wi-Fi the upload rows below carry NET_TYPE_WIFI.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        OfflineInputActivity input = launch(OfflineInputActivity.class, new Intent()).get();
        ((EditText) input.findViewById(R.id.interview_code)).setText("470100");
        // The field regroups six typed digits as three and three.
        assertEquals("470-100", text(input, R.id.interview_code));
        input.findViewById(R.id.start_interview).performClick();
        // The job screen is opened from a service callback on another thread, hence awaitNext.
        JobDescriptionAtivity des = awaitNext(input, JobDescriptionAtivity.class);
        // Before the first question, the interview is stored under its server id together with its
        // question count from the template.
        try (Cursor row = app().getContentResolver().query(Interview.getContentUri(), null,
                Interview.INTERVIEW_ID + " = ?", new String[]{"iv-4701"}, null)) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            assertEquals("Northwind Robotics", row.getString(row.getColumnIndex(Interview.COMPANY)));
            assertEquals(2, row.getInt(row.getColumnIndex(Interview.QUESTION_COUNT)));
        }
        assertEquals("Support Engineer", text(des, R.id.position));
        // An empty requirement shows the empty string resource and not a blank field.
        assertEquals(des.getString(R.string.empty), text(des, R.id.position_requeirement));

        OfflineReadyActivity ready = consent(des);
        // The ready screen counts questions from 1.
        assertEquals("Next: question 1 of 2", text(ready, R.id.question_des));
        ready.findViewById(R.id.start_guide_interview).performClick();
        OfflineAnswerActivity answer = awaitNext(ready, OfflineAnswerActivity.class);
        // By the first answer screen the server already lists this code as disabled.
        assertTrue(serverState().getAsJsonArray("disabled_invite_codes").toString().contains("\"470100\""));
        // The template lists question 2 first; the screens follow the questions' own numbers.
        assertEquals("Why support?", text(answer, R.id.title));

        // Left alone, the answer starts after 30 s of preparation and 3 s of count-down, and ends
        // when its 30 s are over.
        startSurface(answer.findViewById(R.id.surfaceview));
        // 34 s covers the 30 s of preparation and the 3 s count-down, with one second to spare.
        ShadowLooper.idleMainLooper(34, TimeUnit.SECONDS);
        assertEquals(answer.getString(R.string.recording), text(answer, R.id.status));
        // 31 s more passes the 30 s answer, so recording ends by itself and the upload row is
        // written.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        // The row holds this question's own file path and the network type, in the form uploadRow
        // returns.
        assertEquals(recorded("q-4701-1") + " " + IVideoDefines.NET_TYPE_WIFI, uploadRow("q-4701-1"));
        // The next question's ready screen opens with no click.
        ready = next(answer, OfflineReadyActivity.class);
        assertEquals("Next: question 2 of 2", text(ready, R.id.question_des));
        ready.findViewById(R.id.start_guide_interview).performClick();
        answer = next(ready, OfflineAnswerActivity.class);
        assertEquals("How would you calm an angry customer?", text(answer, R.id.title));
        // This question is ended with the slider instead of the timer.
        answerBySliding(answer, 11);
        assertEquals(recorded("q-4701-2") + " " + IVideoDefines.NET_TYPE_WIFI, uploadRow("q-4701-2"));

        // Since answers wait to be uploaded, the finish screen shows the transfer view.
        OfflineFinishActivity finish = next(answer, OfflineFinishActivity.class);
        assertEquals(View.VISIBLE, finish.findViewById(R.id.view_trans).getVisibility());
        finish.findViewById(R.id.finish).performClick();
        assertTrue(finish.isFinishing());

        // The input screen still holds the same code, and the server now refuses it.
        input.findViewById(R.id.start_interview).performClick();
        waitFor("the used-code toast", () -> "This invite code has already been used"
                .equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(input).getNextStartedActivity());
    }

    @Test
    public void sampleInterviewAsksItsThreeQuestionsInOrderAndUploadsNothing() throws Exception {
        startService();
        OfflineInputActivity input = launch(OfflineInputActivity.class, new Intent()).get();
        // The guide button starts the sample interview without any code.
        input.findViewById(R.id.start_guide_interview).performClick();
        OfflineReadyActivity ready = consent(next(input, JobDescriptionAtivity.class));
        int[] questions = {R.string.sample_first_question, R.string.sample_second_question,
                R.string.sample_third_question};
        OfflineAnswerActivity answer = null;
        // Each pass goes from a ready screen to an answer; from the second pass on, the ready
        // screen is the one the previous answer opened.
        for (int question : questions) {
            if (answer != null) {
                ready = next(answer, OfflineReadyActivity.class);
            }
            ready.findViewById(R.id.start_guide_interview).performClick();
            answer = next(ready, OfflineAnswerActivity.class);
            assertEquals(answer.getString(question), text(answer, R.id.title));
            answerBySliding(answer, 11);
            // The sample records to "temp", and that file is gone after each answer.
            assertFalse(new File(recorded("temp")).exists());
        }
        OfflineFinishActivity finish = next(answer, OfflineFinishActivity.class);
        // With nothing to upload, the transfer view is hidden and no upload row exists.
        assertEquals(View.GONE, finish.findViewById(R.id.view_trans).getVisibility());
        assertNull(uploadRow("temp"));
    }

    @Test
    public void tipsCheckTheDeviceAndTheIntroductionLinksThePrivacyPage() throws Exception {
        startService();
        OfflineInputActivity input = launch(OfflineInputActivity.class, new Intent()).get();
        input.findViewById(R.id.start_guide_interview).performClick();
        JobDescriptionAtivity des = next(input, JobDescriptionAtivity.class);
        des.findViewById(R.id.confirm).performClick();
        OfflineTipActivity tip = next(des, OfflineTipActivity.class);
        View start = tip.findViewById(R.id.start_guide_interview);
        // The start button is hidden on the first tip page and shows on page index 2.
        assertEquals(View.GONE, start.getVisibility());
        ((ViewPager) tip.findViewById(R.id.view_pager)).setCurrentItem(2);
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        OfflineIntroduceActivity intro = next(tip, OfflineIntroduceActivity.class);
        assertTrue(text(intro, R.id.introduce_text).contains("Sample condidate"));
        assertEquals("Questions: 3", text(intro, R.id.guide_question_des));
        assertEquals("Estimated time: 9 minutes", text(intro, R.id.guide_time_des));
        intro.findViewById(R.id.announce).performClick();
        // The privacy link opens the web screen with the page in extra_url.
        assertEquals("http://help.app.example/privacy.html",
                nextStarted(intro, WebViewActivity.class).getStringExtra("extra_url"));
        intro.findViewById(R.id.agree).performClick();
        nextStarted(intro, OfflineReadyActivity.class);
    }

    @Test
    public void onMobileDataTheFirstQuestionAsksHowToUploadAndDisablesTheCode() throws Exception {
        startService();
        // On mobile data, starting the first question asks how to upload.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        OfflineInputActivity input = launch(OfflineInputActivity.class, new Intent()).get();
        ((EditText) input.findViewById(R.id.interview_code)).setText("470200");
        input.findViewById(R.id.start_interview).performClick();
        OfflineReadyActivity ready = consent(awaitNext(input, JobDescriptionAtivity.class));
        ready.findViewById(R.id.start_guide_interview).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) ((FrameLayout) dialog.findViewById(R.id.custom)).getChildAt(0)).setChecked(true);
        // The dialog's custom view holds a checkbox. Ticking it before button1 allows uploading
        // over mobile data, which reaches the answer screen as isUploadWith3g in the interview
        // extra.
        dialog.findViewById(R.id.button1).performClick();
        OfflineAnswerActivity answer = awaitNext(ready, OfflineAnswerActivity.class);
        assertTrue(((OfflineInterview) answer.getIntent().getSerializableExtra("extra_interview"))
                .isUploadWith3g());
        // As in the Wi-Fi run, the code is disabled once the first question opens.
        assertTrue(serverState().getAsJsonArray("disabled_invite_codes").toString().contains("\"470200\""));
        answerBySliding(answer, 11);
        // NET_TYPE_ALL instead of NET_TYPE_WIFI lets the upload use any network.
        assertEquals(recorded("q-4702-1") + " " + IVideoDefines.NET_TYPE_ALL, uploadRow("q-4702-1"));
        next(answer, OfflineFinishActivity.class);
    }

    @Test
    public void answerRecordsToTheQuestionsPathAndStopsOnlyAfterTheMinimumTime() throws Exception {
        startService();
        OfflineInputActivity input = launch(OfflineInputActivity.class, new Intent()).get();
        input.findViewById(R.id.start_guide_interview).performClick();
        OfflineReadyActivity ready = consent(next(input, JobDescriptionAtivity.class));
        ready.findViewById(R.id.start_guide_interview).performClick();
        OfflineAnswerActivity answer = next(ready, OfflineAnswerActivity.class);
        startSurface(answer.findViewById(R.id.surfaceview));
        // The record button skips the rest of the preparation: 3, 2, 1, then recording.
        answer.findViewById(R.id.record).performClick();
        // The first count-down value shows once the main looper runs the work the click posted.
        idle();
        assertEquals("3", text(answer, R.id.count_down));
        // 4 s covers 3, 2, 1 and the start, so the recorder is running.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        // The recorder is read from the surface view's mMediaRecorder field by reflection.
        MediaRecorder recorder = ReflectionHelpers.getField(answer.findViewById(R.id.surfaceview),
                "mMediaRecorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        // The sample interview records to the temp path and not under a question id.
        assertEquals(recorded("temp"), shadowOf(recorder).getOutputPath());

        // 9 s more is still under the minimum, so the slide only shows a toast; the recorder keeps
        // running and no screen opens.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        slide(answer.findViewById(R.id.slider));
        assertEquals(answer.getString(R.string.min_record_time), ShadowToast.getTextOfLatestToast());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        assertNull(shadowOf(answer).getNextStartedActivity());

        // One second more passes the minimum. The slide now releases the recorder and opens the
        // ready screen for question index 1.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        slide(answer.findViewById(R.id.slider));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertEquals(1, next(answer, OfflineReadyActivity.class).getIntent()
                .getIntExtra("extra_question_index", 0));
    }

    @Test
    public void anInterruptedAnswerReleasesItsRecorderAndCountsDownAgain() {
        startService();
        OfflineInputActivity input = launch(OfflineInputActivity.class, new Intent()).get();
        input.findViewById(R.id.start_guide_interview).performClick();
        OfflineReadyActivity ready = consent(next(input, JobDescriptionAtivity.class));
        ready.findViewById(R.id.start_guide_interview).performClick();
        // The screen is launched through its own controller so that it can be paused and resumed
        // later.
        ActivityController<OfflineAnswerActivity> answering =
                launch(OfflineAnswerActivity.class, nextStarted(ready, OfflineAnswerActivity.class));
        OfflineAnswerActivity answer = answering.get();
        RecordSurfaceView surface = answer.findViewById(R.id.surfaceview);
        startSurface(surface);
        answer.findViewById(R.id.record).performClick();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        MediaRecorder recorder = ReflectionHelpers.getField(surface, "mMediaRecorder");

        // The preview's surface goes away while recording: the recorder is stopped and released.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Each callback the screen registered is told the surface is gone, as the system would do.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        // isRecording turning false shows the view dropped its recording state along with the
        // recorder.
        assertFalse(surface.isRecording());

        // A window over the screen pauses it; back in front, the count runs again and it records.
        startSurface(surface);
        // The surface was created again first so the resumed screen has a preview; right after
        // resume the count starts over and nothing records.
        answering.pause().resume();
        assertFalse(surface.isRecording());
        // After 30 s of the main looper, recording has started again.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertTrue(surface.isRecording());
    }

    @Test
    public void backOrUpLeavesAnInterviewScreenOnlyWhenConfirmed() {
        startService();
        OfflineInputActivity input = launch(OfflineInputActivity.class, new Intent()).get();
        input.findViewById(R.id.start_guide_interview).performClick();
        JobDescriptionAtivity des = next(input, JobDescriptionAtivity.class);
        // The first back press only shows the confirm toast.
        des.onBackPressed();
        idle();
        assertEquals(des.getString(R.string.press_back_to_confirm_exit), ShadowToast.getTextOfLatestToast());
        // 2.1 s later the first press has lapsed, so this press counts as a new first press and
        // the screen stays.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        des.onBackPressed();
        assertFalse(des.isFinishing());
        // 1.9 s after that, the second press falls inside the window and finishes the screen; the
        // window therefore ends between 1.9 and 2.1 s.
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        des.onBackPressed();
        assertTrue(des.isFinishing());

        input.findViewById(R.id.start_guide_interview).performClick();
        des = next(input, JobDescriptionAtivity.class);
        // The up button asks through a dialog instead: button2 cancels and button1 leaves.
        shadowOf(des).clickMenuItem(android.R.id.home);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(des.getString(R.string.exit_interview),
                ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        dialog.findViewById(R.id.button2).performClick();
        assertFalse(des.isFinishing());
        shadowOf(des).clickMenuItem(android.R.id.home);
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        assertTrue(des.isFinishing());
    }

    // From the job description through the tips and the introduction to the first ready screen.
    private static OfflineReadyActivity consent(JobDescriptionAtivity des) {
        des.findViewById(R.id.confirm).performClick();
        OfflineTipActivity tip = next(des, OfflineTipActivity.class);
        ((ViewPager) tip.findViewById(R.id.view_pager)).setCurrentItem(2);
        // The start button is hidden on the first tip page, so the pager is moved to index 2
        // first.
        tip.findViewById(R.id.start_guide_interview).performClick();
        OfflineIntroduceActivity intro = next(tip, OfflineIntroduceActivity.class);
        intro.findViewById(R.id.agree).performClick();
        return next(intro, OfflineReadyActivity.class);
    }

    // Taps record, lets the count-down run, records for the given seconds and slides to stop.
    private static void answerBySliding(OfflineAnswerActivity answer, int seconds) {
        // The surface is created here so that callers do not have to.
        startSurface(answer.findViewById(R.id.surfaceview));
        answer.findViewById(R.id.record).performClick();
        // Counting 4 s for the count-down, this idles 15 s after the tap. That is one more than
        // the 14 s at which the minimum-time test's slide is first accepted, so the slide here
        // always stops the recording.
        ShadowLooper.idleMainLooper(4 + seconds, TimeUnit.SECONDS);
        slide(answer.findViewById(R.id.slider));
    }

    // What the system does when a camera preview's surface appears.
    private static void startSurface(SurfaceView preview) {
        // The fake holder keeps the callbacks the view registered; without this call, code that
        // waits for the surface never runs.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /**
     * A drag of 180 dp from a point 10 dp in: down, then move at 500 ms and up at 600 ms.
     * Distances are scaled by density so the drag covers the same dp on any configured screen, and
     * idle lets the work it starts run before the caller checks.
     */
    private static void slide(View slider) {
        float density = slider.getResources().getDisplayMetrics().density;
        float x = 10 * density;
        float y = 10 * density;
        long t = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, x + 180 * density, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x + 180 * density, y, 0));
        idle();
    }

    /**
     * An answer's file is expected at sytarex/<id>.mp4 on external storage; the sample uses the id
     * "temp".
     */
    private static String recorded(String questionId) {
        return new File(Environment.getExternalStorageDirectory(), "sytarex/" + questionId + ".mp4")
                .getAbsolutePath();
    }

    // The answer handed to the upload service for a question: its path and network type.
    private static String uploadRow(String questionId) {
        // Returns null when no row has the id, which the sample test relies on; otherwise it
        // returns the path, a space and the net type, the same form the tests build from recorded
        // and an IVideoDefines constant.
        try (Cursor c = app().getContentResolver().query(UploadTask.getContentUri(), null,
                IVideoDefines.QUESTION_ID + " = ?", new String[]{questionId}, null)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndex(IVideoDefines.PATH)) + " "
                    + c.getInt(c.getColumnIndex(IVideoDefines.NET_TYPE)) : null;
        }
    }

    // For screens opened from a service callback, which answers on another thread.
    private static <T extends Activity> T awaitNext(Activity from, Class<T> cls) throws Exception {
        // awaitStarted waits for the intent to be started, and the screen is then launched from it
        // by hand.
        return launch(cls, awaitStarted(from, cls)).get();
    }

    // An NV21 preview frame showing the text as a QR code on white.
    private static byte[] qrFrame(Camera.Size size, String text) throws Exception {
        // A 20-pixel margin leaves 10 pixels of border on each side; a 640 by 480 preview, for
        // example, gives a 460-pixel square.
        int side = Math.min(size.width, size.height) - 20;
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 holds width times height luminance bytes followed by half as many chroma bytes,
        // hence 3/2 of the pixel count; every byte starts at 255.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (matrix.get(x, y)) {
                    // Dark modules are written into the luminance plane only, shifted 10 pixels
                    // right and down to match the margin.
                    frame[(y + 10) * size.width + x + 10] = 0;
                }
            }
        }
        return frame;
    }
}
