/*
 * Shows a three-page pager for one room, with a PDF viewer, an audio call and a chat, and opens on
 * the call page. Each button jumps to a fixed page index that matches the order of mTabClasses.
 * The back key opens an exit dialog, and confirming it calls the overridden finish. That override
 * first releases every managed fragment that implements IReleaseListener and only then finishes
 * the activity, all on the UI thread. Each page selection arms a flag, so the next scroll callback
 * hides the keyboard once.
 */
package com.sytarex.android.online;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.artifex.mupdfdemo.PdfViewerFragment;
import com.sytarex.android.BaseFragmentActivity;
import com.sytarex.android.IReleaseListener;
import com.sytarex.android.R;
import com.sytarex.android.chat.ChatFragment;
import com.sytarex.android.chat.IChatDefines;
import com.sytarex.android.model.User;
import com.sytarex.android.views.CustomDialog;

import java.util.List;

public class AudioConversationActivity extends BaseFragmentActivity implements IChatDefines,
        IOnlineDefines, View.OnClickListener, ViewPager.OnPageChangeListener {
    private static final String DIALOG_CHAT = "DIAOLG_CHAT";
    private static final String TAG_RTC = "rtc";
    private String mRoomID;
    private ViewPager mPager;
    private TabsAdapter mAdapter;
    private Button mChat;
    private Button mPDF;
    private Button mAudio;
    private int mMinWidth;
    private int mMinHeight;
    private String mType;

    private BaseRtcFragment mRtcFragment;
    /**
     * Array order sets the page indices, with 0 as the PDF viewer, 1 as the audio call and 2 as
     * the chat; onClick and the initial setCurrentItem(1) depend on this order.
     */
    private Class<? extends Fragment>[] mTabClasses = new Class[]{
            PdfViewerFragment.class, AudioRtcFragment.class, ChatFragment.class};

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Translucent bars are cleared, and the added flags keep the screen on and show the call
        // over the lock screen, so an incoming conversation stays visible on a locked device.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        setContentView(R.layout.activity_audio_conversation, false);
        initViews();
    }

    private void initViews() {
        // Reads the key that getConversationIntent writes; AudioRtcFragment parses the same extra
        // from this activity's intent as a long.
        mRoomID = getIntent().getStringExtra("EXTRA_ROOMID");

        mAdapter = new TabsAdapter(this, getSupportFragmentManager(), mTabClasses);
        mPager = (ViewPager) findViewById(R.id.fragments);
        mPager.setAdapter(mAdapter);
        mPager.setCurrentItem(1);
        mPager.setOnPageChangeListener(this);

        mChat = (Button) findViewById(R.id.chat);
        mChat.setOnClickListener(this);
        mPDF = (Button) findViewById(R.id.pdf);
        mPDF.setOnClickListener(this);
        mAudio = (Button) findViewById(R.id.audio);
        mAudio.setOnClickListener(this);
        Display display = getWindowManager().getDefaultDisplay();
        // Both use integer division, so a 1080x1920 display gives 270 and 384.
        mMinWidth = display.getWidth() / 4;
        mMinHeight = display.getHeight() / 5;
    }

    /**
     * The fragment later reads the user back with getSerializableExtra, so the extra keys here
     * must match those reads.
     */
    public static Intent getConversationIntent(Context context, String roomId, User user) {
        Intent intent = new Intent(context, AudioConversationActivity.class);
        intent.putExtra("EXTRA_ROOMID", roomId);
        intent.putExtra("EXTRA_USER", user);
        return intent;
    }

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly; only the dialog's exit button reaches finish.
        doExitConfirm();
    }

    private void doExitConfirm() {
        new CustomDialog.Builder(this).setTitle(R.string.exit_conversation)
                .setMessage(R.string.des_exit_conversation)
                .setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Every finish path, including a direct finish call from a fragment, passes through here.
     * Releasing IReleaseListener fragments before the real finish lets them tear down their
     * resources while the activity is still alive. Null entries from getFragments fail instanceof
     * and are skipped.
     */
    @Override
    public void finish() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<Fragment> items = getSupportFragmentManager().getFragments();
                for (Fragment item : items) {
                    if (item instanceof IReleaseListener) {
                        IReleaseListener fragment = (IReleaseListener) item;
                        fragment.release();
                    }
                }
                doRealFinish();
            }
        });
    }

    /**
     * Lets the Runnable above reach Activity.finish, because a bare super call inside the
     * anonymous class would not refer to this activity.
     */
    private void doRealFinish() {
        super.finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pdf:
                mPager.setCurrentItem(0, true);
                break;
            case R.id.audio:
                mPager.setCurrentItem(1, true);
                break;
            case R.id.chat:
                mPager.setCurrentItem(2, true);
                break;
        }
    }

    /**
     * Set in onPageSelected and consumed by the next onPageScrolled, so hideKeyboard runs once per
     * page change rather than on every scroll frame.
     */
    private boolean mNeedResetKeyboard = false;

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mNeedResetKeyboard) {
            mNeedResetKeyboard = false;
            // mAudio is passed only as the view argument that hideKeyboard needs; the current page
            // does not matter.
            hideKeyboard(mAudio);
        }
    }

    @Override
    public void onPageSelected(int position) {
        mNeedResetKeyboard = true;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
