/*
 * Runs one timed video answer for a question of an offline interview: a preparation period, a
 * three-second count-down, then recording until the answer time runs out or the user stops it.
 * Timing is driven by mHandler messages. MSG_PREPARE ticks the remaining preparation time,
 * MSG_START_COUNT_DOWN ticks the count-down and MSG_RECORDING ticks the remaining answer time,
 * each rescheduling itself about once a second. The service caller supplies the storage path on
 * creation and, for non-sample interviews, queues the file for upload after recording. Pausing or
 * a screen-off resets the flow so the next resume begins with the count-down, and a finished
 * answer moves on to the next question's ready screen or to the finish screen.
 */
package com.sytarex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sytarex.android.model.OfflineInterview;
import com.sytarex.android.model.OfflineQuestion;
import com.sytarex.android.service.ServiceCaller;
import com.sytarex.android.views.RecordSurfaceView;
import com.sytarex.android.views.SlideView;

import java.io.File;

public class OfflineAnswerActivity extends OfflineBackConfirmActivity implements Handler.Callback,
        View.OnClickListener, SlideView.SlideListener {
    private static final String TAG = "RecordActivity";
    /**
     * A recording shorter than 10 s cannot be stopped by the user; onClick shows a toast instead.
     */
    private static final long DURATION_STOP_MIN_TIME = 10 * 1000;
    /**
     * Default answer length, replaced in onCreate by the question's answer time.
     */
    private static final long DURATION_PER_VIDEO_LENGTH = 30 * 1000;
    /**
     * 2999 ms rather than 3000, so the first digit shown is 3: 2999/1000+1 = 3, whereas 3000 would
     * show 4.
     */
    private static final long DURATION_SHOW_COUNT_DOWN = 3 * 1000 - 1;
    /**
     * Handler message codes handled in handleMessage.
     */
    private static final int MSG_PREPARE = 100;
    private static final int MSG_RECORDING = 101;
    private static final int MSG_START_COUNT_DOWN = 102;
    private static final String EXTRA_START_PREPARE_TIME = "EXTRA_START_PREPARE_TIME";
    private static final long DURATION_RECORDING_WARNING_TIME = 10 * 1000;
    /**
     * Call ids passed to callAfterReady and handled in afterServiceReady; they are never sent to
     * mHandler.
     */
    private static final int MSG_GET_STORE_PATH = 200;
    private static final int MSG_ADD_UPLOAD_TASK = 201;

    private RecordSurfaceView mSurfaceView;

    private OfflineQuestion mQuestion;
    private ImageView mRecordIv;
    private TextView mAnswerDes;

    private long mPrepareTime;

    private Handler mHandler;

    /**
     * Wall-clock start of preparation; set in onCreate and set to -1 by resetToCountDown.
     */
    private long mStartPrepareTime;

    private SlideView mSlider;
    private TextView mCountDown;
    /**
     * -1 means the count-down has not started; countDown stores the start time on its first tick.
     */
    private long mStartCountDownTime = -1;

    private TextView mStatus;

    private TextView mTime;

    private long mQuestionRecordTime = DURATION_PER_VIDEO_LENGTH;

    private long mStartRecordTime;

    private View mPrepareCover;

    private View mRecordTip;

    private OfflineInterview mInterview;

    private int mIndex;
    /**
     * Guards startCountDown so repeated taps or resumes start only one count-down chain.
     */
    private boolean mIsCountingDown = false;

    private String mStorePath;

    /**
     * Turning the screen off resets the flow the same way leaving the screen does.
     */
    BroadcastReceiver mScreenEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(Intent.ACTION_SCREEN_OFF, intent.getAction())) {
                resetToCountDown();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_answer);
        mIndex = getIntent().getIntExtra("extra_question_index", 0);
        mInterview = (OfflineInterview) getIntent().getSerializableExtra(
                "extra_interview");
        mQuestion = mInterview.getQuestion(mIndex);
        mQuestionRecordTime = mQuestion.getAnswerTime();
        mPrepareTime = mQuestion.getPrepareTime();
        mHandler = new Handler(this);
        mStartPrepareTime = System.currentTimeMillis();
        initView();
        // The store path arrives later, in afterServiceReady; startRecord uses it.
        callAfterReady(MSG_GET_STORE_PATH);
    }

    private void initView() {
        setTitle(getString(R.string.answer_title, String.valueOf(mIndex + 1),
                String.valueOf(mInterview.getQuestionTemplate().getTotalNumber())));
        mSlider = (SlideView) findViewById(R.id.slider);
        mSlider.setVisibility(View.GONE);
        mSlider.setSlideListener(this);
        mRecordIv = (ImageView) findViewById(R.id.record);
        mRecordIv.setOnClickListener(this);

        mSurfaceView = (RecordSurfaceView) findViewById(R.id.surfaceview);

        mPrepareCover = findViewById(R.id.prepare_cover);

        mCountDown = (TextView) findViewById(R.id.count_down);
        mCountDown.setVisibility(View.GONE);

        mStatus = (TextView) findViewById(R.id.status);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(mQuestion.getTitle());

        mAnswerDes = (TextView) findViewById(R.id.start_answer_des);
        // Preparation time is shown in whole seconds and answer time in whole minutes, both by
        // integer division: 90000 ms of answer time shows as 1.
        mAnswerDes.setText(getString(R.string.start_answer_des,
                String.valueOf(mQuestion.getPrepareTime() / 1000),
                String.valueOf(mQuestion.getAnswerTime() / (1000 * 60))));

        mStatus.setText(R.string.not_recording);

        mTime = (TextView) findViewById(R.id.time);

        mRecordTip = findViewById(R.id.tip_start_record);
        // The start-record tip shows only for the first question.
        mRecordTip.setVisibility(mIndex == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.record:
                if (mSurfaceView.isRecording()) {

                    // Stopping early is refused before 10 s. The slider is reset because the slide
                    // gesture also arrives here through onDone.
                    if (System.currentTimeMillis() - mStartRecordTime < DURATION_STOP_MIN_TIME) {
                        Toast.makeText(this, R.string.min_record_time, Toast.LENGTH_SHORT).show();
                        mSlider.reset();
                    } else {
                        // Pending ticks are removed first so none fires after recording has
                        // stopped.
                        mHandler.removeMessages(MSG_PREPARE);
                        mHandler.removeMessages(MSG_RECORDING);
                        stopRecord();
                    }
                } else {
                    startCountDown();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_PREPARE:
                prepareRecord();
                break;
            case MSG_RECORDING:
                updateRecording();
                break;
            case MSG_START_COUNT_DOWN:
                countDown();
                break;
            default:
                break;
        }
        // Returning false lets the Handler's own handleMessage run too, which does nothing for a
        // plain Handler.
        return false;
    }

    /**
     * Each tick recomputes the remaining time from the wall clock rather than counting ticks, so
     * late messages do not stretch the count-down. Trace: the first tick shows 3; about 1 s later
     * 1999 ms remain and 2 shows; then 1 shows; once the remainder goes negative, recording
     * starts.
     */
    private void countDown() {
        long moreTime = 0;
        if (mStartCountDownTime < 0) {
            mStartCountDownTime = System.currentTimeMillis();
            moreTime = DURATION_SHOW_COUNT_DOWN;
        } else {
            moreTime = DURATION_SHOW_COUNT_DOWN - (System.currentTimeMillis() - mStartCountDownTime);
        }
        if (moreTime < 0) {
            startRecord();
        } else {
            mCountDown.setText(String.valueOf(moreTime / (1000) + 1));
            mCountDown.setVisibility(View.VISIBLE);
            mHandler.sendEmptyMessageDelayed(MSG_START_COUNT_DOWN, 1000);
        }
    }

    /**
     * Remaining preparation is the question's prepare time minus the elapsed time. At zero or
     * below, recording starts at once; under 2999 ms the count-down takes over; otherwise the time
     * is shown and another tick is queued. Example: 30000 ms of preparation with 5000 ms elapsed
     * shows "00:25".
     */
    private void prepareRecord() {

        long t = System.currentTimeMillis() - mStartPrepareTime;
        long moreTime = mPrepareTime - t;
        if (moreTime <= 0) {
            startRecord();
        } else if (moreTime < DURATION_SHOW_COUNT_DOWN) {
            startCountDown();
        } else {

            if (moreTime >= 1000) {
                mHandler.sendEmptyMessageDelayed(MSG_PREPARE, 1000);
            } else {
                mHandler.sendEmptyMessageDelayed(MSG_PREPARE, 1000 - moreTime);
            }

            mTime.setText(formatTime(moreTime));
        }
    }

    private void startCountDown() {
        if (!mIsCountingDown) {
            mIsCountingDown = true;
            mCountDown.setVisibility(View.VISIBLE);
            mRecordIv.setVisibility(View.INVISIBLE);
            mTime.setVisibility(View.GONE);
            mRecordTip.setVisibility(View.GONE);
            // Stops further preparation ticks so they cannot restart or skip the count-down.
            mHandler.removeMessages(MSG_PREPARE);
            mHandler.obtainMessage(MSG_START_COUNT_DOWN).sendToTarget();
        }
    }

    private void startRecord() {
        // Any old file at the store path is replaced by a new empty one before recording into it.
        File file = new File(mStorePath);
        if (file.exists()) {
            file.delete();
        }
        try {
            file.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mCountDown.setVisibility(View.GONE);
        mAnswerDes.setVisibility(View.GONE);
        mPrepareCover.setVisibility(View.GONE);
        mSurfaceView.startRecord(mStorePath);
        // Once recording has begun, no count-down or preparation tick may reach startRecord again.
        mHandler.removeMessages(MSG_START_COUNT_DOWN);
        mHandler.removeMessages(MSG_PREPARE);
        mHandler.sendEmptyMessageDelayed(MSG_RECORDING, 1000);
        mStatus.setText(R.string.recording);
        mSlider.setVisibility(View.VISIBLE);
        mTime.setVisibility(View.VISIBLE);
        mRecordIv.setVisibility(View.GONE);
        // Start of recording, used for the 10 s minimum and for the remaining answer time.
        mStartRecordTime = System.currentTimeMillis();

        ImageView slide = (ImageView) findViewById(R.id.slideBar);
        AnimationDrawable anim = (AnimationDrawable) slide.getDrawable();
        anim.start();

        // Shows the full answer time right away instead of after the first tick.
        updateRecording();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the count-down is already due, it starts now; otherwise preparation ticks resume.
        // Example: 30000 ms of preparation with 28000 ms passed exceeds 27001, so the count-down
        // starts.
        long passedTime = System.currentTimeMillis() - mStartPrepareTime;
        if (passedTime > mPrepareTime - DURATION_SHOW_COUNT_DOWN) {
            startCountDown();
        } else {
            prepareRecord();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Registered here and unregistered in onPause, so the two calls must stay paired.
        registerReceiver(mScreenEventReceiver, filter);
    }

    private void stopRecord() {
        mSurfaceView.stopRecord();
        // Sample interviews keep nothing: the file is deleted and the flow moves on at once.
        // Otherwise an upload is queued first, and the move to the next screen happens in
        // afterServiceReady.
        if (!mInterview.isSample()) {
            callAfterReady(MSG_ADD_UPLOAD_TASK);
        } else {
            String recordPath = mSurfaceView.getRecordPath();
            File file = new File(recordPath);
            file.delete();
            recordFinished();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    public void afterServiceReady(int callId, ServiceCaller caller, Object... args) {
        super.afterServiceReady(callId, caller, args);
        switch (callId) {
            case MSG_GET_STORE_PATH:
                // Store path for this question's recording, fetched from the offline interview
                // service.
                mStorePath = caller.getOfflineInterviewService().getSavePath(mQuestion.getID());
                break;
            case MSG_ADD_UPLOAD_TASK:
                // The upload is queued with the interview's 3G setting and the question's title,
                // then the flow moves on.
                caller.getOfflineTransService().uploadItem(mInterview.isUploadWith3g(),
                        mQuestion.getID(), mInterview.getCandidateInterviewID(), mStorePath,
                        mQuestion.getTitle());
                recordFinished();
                break;
            default:
                break;
        }
    }

    private void recordFinished() {
        // The last question (index + 1 equal to the template total) goes to the finish screen; any
        // other goes to the ready screen for the next index. Both pass the interview along and
        // close this screen.
        if (mIndex + 1 == mInterview.getQuestionTemplate().getTotalNumber()) {
            Intent intent = new Intent(OfflineAnswerActivity.this, OfflineFinishActivity.class);
            intent.putExtra("extra_interview", mInterview);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(OfflineAnswerActivity.this, OfflineReadyActivity.class);
            intent.putExtra("extra_interview", mInterview);
            intent.putExtra("extra_question_index", ++mIndex);
            startActivity(intent);
            finish();
        }
    }

    private void updateRecording() {
        long currentTime = System.currentTimeMillis();
        // Remaining answer time; recording stops once it goes negative. Under 10 s the time turns
        // red: 60000 ms of answer time with 52000 ms elapsed shows "00:08" in red.
        long delay = mQuestionRecordTime - (currentTime - mStartRecordTime);
        if (delay < 0) {
            mHandler.removeMessages(MSG_RECORDING);
            stopRecord();
        } else {

            if (delay >= 1000) {
                mHandler.sendEmptyMessageDelayed(MSG_RECORDING, 1000);
            } else {
                mHandler.sendEmptyMessageDelayed(MSG_RECORDING, 1000 - delay);
            }
            if (delay < DURATION_RECORDING_WARNING_TIME) {
                mTime.setTextColor(Color.RED);
            } else {
                mTime.setTextColor(Color.WHITE);
            }
            mTime.setText(formatTime(delay));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Formats milliseconds as zero-padded mm:ss and drops any remainder below a second: 25000
     * gives "00:25" and 605000 gives "10:05". Minutes of 100 or more print three digits.
     */
    private String formatTime(long time) {
        long totalSecond = time / 1000;

        long minute = totalSecond / 60;
        long second = totalSecond % 60;
        StringBuffer sb = new StringBuffer();
        if (minute < 10) {
            sb.append("0");
        }
        sb.append(minute).append(":");
        if (second < 10) {
            sb.append("0");
        }
        sb.append(second);
        return sb.toString();
    }

    @Override
    public void onPause() {
        // The receiver is dropped first; then recording and all ticks are stopped so nothing runs
        // while the screen is away.
        unregisterReceiver(mScreenEventReceiver);
        resetToCountDown();
        super.onPause();
    }

    /**
     * Cancels every pending tick and stops recording. It also resets both start times to -1 so
     * that the next onResume begins a fresh count-down. mIsCountingDown ends false so
     * startCountDown can run again.
     */
    private void resetToCountDown() {
        mHandler.removeMessages(MSG_START_COUNT_DOWN);
        mHandler.removeMessages(MSG_PREPARE);
        mHandler.removeMessages(MSG_RECORDING);
        mIsCountingDown = true;
        mSurfaceView.stopRecord();
        mTime.setVisibility(View.GONE);
        mRecordIv.setVisibility(View.INVISIBLE);
        mSlider.setVisibility(View.INVISIBLE);
        mPrepareCover.setVisibility(View.VISIBLE);
        mStatus.setText(R.string.not_recording);
        mIsCountingDown = false;
        mStartPrepareTime = -1;
        mStartCountDownTime = -1;
    }

    @Override
    public void onDone() {
        onClick(mRecordIv);
    }
}
