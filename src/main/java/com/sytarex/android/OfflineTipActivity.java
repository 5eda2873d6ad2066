/*
 * Presents a three-page swipeable guide before an interview and checks in the background whether
 * the camera can be opened. Swiping to the last page reveals the next button. Pressing it moves to
 * OfflineIntroduceActivity only when both the camera and audio flags are true; otherwise it shows
 * red error dialogs. The flags are shared between the background task started in onStart and
 * onClick on the UI thread.
 */
package com.sytarex.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytarex.android.model.OfflineInterview;
import com.sytarex.android.views.CustomDialog;

public class OfflineTipActivity extends OfflineBackConfirmActivity implements ViewPager.OnPageChangeListener {
	
	private ViewPager mViewPager;
	/**
	 * One indicator per page, in page order. onPageSelected highlights the indicator at the
	 * selected position.
	 */
	private ImageView[] mIndicater;
	private LayoutInflater mInflater;
	private Button mNextButton;
	private OfflineInterview mInterview;
	/**
	 * The arrays in GuideAdapter and mIndicater must each have exactly this many entries, because
	 * positions 0 to TOTAL_PAGES - 1 index them directly.
	 */
	private final int TOTAL_PAGES = 3;
	
	/**
	 * Both flags start true. The camera flag changes only when the background check in
	 * checkPermission finishes, so a tap before then still proceeds.
	 */
	private boolean mCameraAvailable = true;
	private boolean mAudioAvailable = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.interview_keys);
		setContentView(R.layout.activity_offline_tip);
		mNextButton = (Button) findViewById(R.id.start_guide_interview);
		// The inflater must exist before GuideAdapter is constructed, because the adapter inflates
		// its page views in a field initializer.
		mInflater = LayoutInflater.from(this);
		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		mViewPager.setAdapter(new GuideAdapter());
		mViewPager.setOnPageChangeListener(this);
		
		mInterview = (OfflineInterview) getIntent().getSerializableExtra("extra_interview");
		
		mIndicater = new ImageView[TOTAL_PAGES];
		mIndicater[0] = (ImageView) findViewById(R.id.indicater_first);
		mIndicater[1] = (ImageView) findViewById(R.id.indicater_second);
		mIndicater[2] = (ImageView) findViewById(R.id.indicater_third);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so coming back to this screen checks the camera again.
		checkPermission();
	}

	class GuideAdapter extends PagerAdapter {
		int[] icons = {
				R.drawable.offline_guide_first, 
				R.drawable.offline_guide_second,
				R.drawable.offline_guide_third
		};
		
		int[] text = {
				R.string.tip_first, 
				R.string.tip_second, 
				R.string.tip_third
		};
		
		/**
		 * Page views are inflated once and reused. instantiateItem rebinds and adds the cached
		 * view, and destroyItem removes that same view.
		 */
		View[] items = {
				mInflater.inflate(R.layout.item_guide, null), 
				mInflater.inflate(R.layout.item_guide, null), 
				mInflater.inflate(R.layout.item_guide, null)
		};
		int pageCount = text.length;

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(items[position]);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = items[position];
			ImageView imageView = (ImageView)view.findViewById(R.id.icon);
			TextView textView = (TextView)view.findViewById(R.id.text);
			imageView.setImageResource(icons[position]);
			textView.setText(text[position]);
			container.addView(view);
			return view;
		}

		@Override
		public int getCount() {
			return TOTAL_PAGES;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so an identity check is
			// enough.
			return view == object;
		}
		
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.start_guide_interview:
			// Both checks must pass to move on. Each failed check shows its own dialog, so two
			// dialogs may appear.
			if (mAudioAvailable && mCameraAvailable) {
				Intent intent = new Intent(this, OfflineIntroduceActivity.class);
				intent.putExtra("extra_interview", mInterview);
				startActivity(intent);
				finish();
			}
			if (!mCameraAvailable) {
				showErrorDialog(R.string.camera_error, R.string.camera_error_des);
			}
			if (!mAudioAvailable) {
				showErrorDialog(R.string.audio_error, R.string.audio_error_des);
			}
			break;
		default:
			break;
		}
	}
	
	private void checkPermission() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Written on the background thread and read on the UI thread in onClick.
				mCameraAvailable = isCameraAvailable();
				return null;
			}
		}.execute();
	}
	
	@SuppressWarnings("deprecation")
	public static boolean isCameraAvailable() {
		boolean result = true;
	    Camera c = null;
	    try {
	        // Any exception while opening, for example because the camera is in use or access is
	        // denied, counts as unavailable.
	        c = Camera.open();
	    } catch (Exception e){
	        result = false;
	    }
        // The camera is released at once so this probe does not keep it open. If open returned no
        // camera, the result stays true.
        if (result && c != null) {
            c.release();
        }
        return result;
	}
	
	public void showErrorDialog(int title, int des) {
		Dialog dialog = new CustomDialog.Builder(this)
        .setTitle(title)
        .setMessage(des)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialoginterface, int i) {}
        })
        .create();
		// The panels are looked up only after create, once the dialog's layout exists. Title and
		// message are then shown in white on red.
		dialog.findViewById(R.id.topPanel).setBackgroundColor(getResources().getColor(R.color.red));
		((TextView)dialog.findViewById(R.id.title)).setTextColor(getResources().getColor(android.R.color.white));
		((TextView)dialog.findViewById(R.id.message)).setTextColor(getResources().getColor(android.R.color.white));
		dialog.findViewById(R.id.contentPanel).setBackgroundColor(getResources().getColor(R.color.red));
		// Back presses and outside touches do not dismiss it. The OK button's handler does nothing
		// itself.
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// On the last page (position 2) the hidden button is revealed once with a slide-in. Later
		// visits find it already visible and skip the animation.
		if (position == TOTAL_PAGES - 1) {
			if (mNextButton.getVisibility() == View.GONE) {
				mNextButton.setVisibility(View.VISIBLE);
				mNextButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom));
			}
		}
		for(int i = 0; i < TOTAL_PAGES; i ++) {
			mIndicater[i].setImageResource(
					(position == i) ? R.drawable.icon_indicater_selected : R.drawable.icon_indicater_normal);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}
	
}
