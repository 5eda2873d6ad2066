/*
 * Runs a video call screen: the call view from RtcFragmentFactory sits in rtc_container over a
 * two-page ViewPager that holds a PDF viewer and a chat. The PDF and chat buttons shrink the call
 * view to a corner and switch page, and tapping the cover restores it to full size. mMinRTC tracks
 * which of the two states is current. Back asks for confirmation, and finish() releases every
 * fragment implementing IReleaseListener before the activity really closes.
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.artifex.mupdfdemo.PdfViewerFragment;
import com.sytarex.android.BaseFragmentActivity;
import com.sytarex.android.IReleaseListener;
import com.sytarex.android.R;
import com.sytarex.android.chat.ChatFragment;
import com.sytarex.android.chat.IChatDefines;
import com.sytarex.android.model.User;
import com.sytarex.android.views.CustomDialog;
import com.sytarex.android.views.FloatView;

import java.util.List;

public class VideoConversationActivity extends BaseFragmentActivity
		implements IChatDefines, IOnlineDefines, View.OnClickListener,
		ViewPager.OnPageChangeListener {
	private static final String DIALOG_CHAT = "DIAOLG_CHAT";
	private static final String TAG_RTC = "rtc";
	private FloatView mCover;
	private TabsAdapter mAdapter;
	private ViewPager mPager;
	/**
	 * Reduced size of the call view, set in initViews to a quarter of the display width and a
	 * fifth of its height.
	 */
	private int mMinWidth;
	private int mMinHeight;
	/**
	 * True while the call view is reduced; scrollToSmall and scrollToLarge flip it and do nothing
	 * when already in the target state.
	 */
	private boolean mMinRTC = false;

	/**
	 * Page order follows this array: index 0 is the PDF viewer and index 1 the chat, which the
	 * indexes in onClick rely on.
	 */
	private Class<? extends Fragment>[] mTabClasses = new Class[] {
			PdfViewerFragment.class, ChatFragment.class };
	private BaseRtcFragment mRtcFragment;
	private FrameLayout mFrameLayout;
	private Button mChat;
	private Button mPDF;
	/**
	 * Set by onPageSelected and consumed by the next onPageScrolled, so the keyboard is hidden
	 * once per page change.
	 */
	private boolean mNeedResetKeyboard = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With these flags the screen stays on, and the call can wake the device and show over the
		// lock screen.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		setContentView(R.layout.activity_conversation, false);
		initViews();
		initFragments();
	}

	private void initFragments() {
		// The call fragment is added under the tag rtc, and mRtcFragment is kept so scrollToSmall
		// and scrollToLarge can call minFragment and maxFragment on it.
		mRtcFragment = RtcFragmentFactory.getRtcFragment(TYPE_VIDEO_CONVERSATION);
		getSupportFragmentManager().beginTransaction()
				.add(R.id.rtc_container, mRtcFragment, TAG_RTC).commit();

	}

	private void initViews() {
		mAdapter = new TabsAdapter(this, getSupportFragmentManager(),
				mTabClasses);
		mPager = (ViewPager) findViewById(R.id.fragments);
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(this);

		mFrameLayout = (FrameLayout) findViewById(R.id.rtc_container);
		mCover = (FloatView) findViewById(R.id.cover);
		// The cover floats over the call container and starts hidden; it is shown only while the
		// call view is reduced, and a tap on it restores full size.
		mCover.setParent(mFrameLayout);
		mCover.setOnClickListener(this);
		mCover.setVisibility(View.GONE);
		mChat = (Button) findViewById(R.id.chat);
		mChat.setOnClickListener(this);
		mPDF = (Button) findViewById(R.id.pdf);
		mPDF.setOnClickListener(this);
		Display display = getWindowManager().getDefaultDisplay();
		// Example: on a 1080 x 1920 display the reduced call view is 270 x 384 pixels.
		mMinWidth = display.getWidth() / 4;
		mMinHeight = display.getHeight() / 5;
	}

	/**
	 * The putExtra overload used for the user compiles only if User is Serializable or Parcelable.
	 */
	public static Intent getConversationIntent(Context context, String roomId,
			User user) {
		Intent intent = new Intent(context, VideoConversationActivity.class);
		intent.putExtra("EXTRA_ROOMID", roomId);
		intent.putExtra("EXTRA_USER", user);
		return intent;
	}

	@Override
	public void onBackPressed() {
		// Back never closes directly; the activity ends only through the exit button of the
		// confirmation dialog.
		doExitConfirm();
	}

	private void doExitConfirm() {
		new CustomDialog.Builder(this)
				.setTitle(R.string.exit_conversation)
				.setMessage(R.string.des_exit_conversation)
				.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	@Override
	public void finish() {
		// Posting to the UI thread lets finish() be called from any thread; each fragment
		// implementing IReleaseListener gets release() before the real finish runs.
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
	 * Calls the base finish() directly, because this class's own finish() only schedules the
	 * release pass.
	 */
	private void doRealFinish() {
		super.finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pdf:
			if (!mMinRTC) {
				// From full size, a tab button first shrinks the call view and then smooth-scrolls
				// to its page; when the view is already reduced it only switches page.
				scrollToSmall();
			}
			mPager.setCurrentItem(0, true);
			break;
		case R.id.chat:
			if (!mMinRTC) {
				scrollToSmall();
			}
			mPager.setCurrentItem(1, true);
			break;
		case R.id.cover:
			scrollToLarge();
			break;
		}
	}

	private void scrollToSmall() {
		if (!mMinRTC) {
			mMinRTC = true;
			ViewGroup.LayoutParams params = mFrameLayout.getLayoutParams();
			params.width = mMinWidth;
			params.height = mMinHeight;
			mFrameLayout.setLayoutParams(params);
			mRtcFragment.minFragment();
			mCover.setVisibility(View.VISIBLE);
		}
	}

	private void scrollToLarge() {
		if (mMinRTC) {
			mMinRTC = false;
			// MATCH_PARENT for both dimensions, so the call view fills its parent again.
			ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			mFrameLayout.setLayoutParams(params);
			mRtcFragment.maxFragment();
			mCover.setVisibility(View.GONE);
			hideKeyboard(mFrameLayout);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		// Runs on every scroll callback but acts only on the first one after a page selection.
		if (mNeedResetKeyboard) {
			mNeedResetKeyboard = false;
			hideKeyboard(mFrameLayout);
		}

	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageSelected(int position) {
		mNeedResetKeyboard = true;
	}
}
