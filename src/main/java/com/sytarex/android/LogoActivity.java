/*
 * Shows a splash for DURATION_SHOW_TIME milliseconds, then either moves on to HomeActivity or, on
 * the first launch only, fades in a four-page swipeable guide. The first-launch flag lives in
 * shared preferences under EXTRA_FIRST_TIME and is cleared as soon as the guide is shown. Swiping
 * updates the page indicators and slides a start button in on the last page and out on the page
 * before it. onClick opens HomeActivity and closes this screen, and showPager also calls it
 * directly when the guide is skipped.
 */
package com.sytarex.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

public class LogoActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private static final int DURATION_SHOW_TIME = 1500;
    private static final String EXTRA_FIRST_TIME = "first_time";
    /**
     * Must match the four indicator views and the four drawables in GuideAdapter; a larger value
     * would index past both arrays.
     */
    private static final int TOTAL_PAGES = 4;
    private ViewPager mViewPager;
    private ImageView[] mIndicater;
    private Button mStartInterview;
    /**
     * Created on the main thread, so the delayed showPager runs there; onDestroy clears its queue.
     */
    private final Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setNoTitle();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_logo, false);

        mViewPager = (ViewPager) findViewById(R.id.guide_pager);
        // showPager runs once, DURATION_SHOW_TIME ms after creation.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showPager();
            }
        }, DURATION_SHOW_TIME);


        mStartInterview = (Button) findViewById(R.id.start);
        mViewPager.setAdapter(new GuideAdapter());
        mViewPager.setOnPageChangeListener(this);
        mIndicater = new ImageView[TOTAL_PAGES];
        mIndicater[0] = (ImageView) findViewById(R.id.indicater_first);
        mIndicater[1] = (ImageView) findViewById(R.id.indicater_second);
        mIndicater[2] = (ImageView) findViewById(R.id.indicater_third);
        mIndicater[3] = (ImageView) findViewById(R.id.indicater_forth);
    }

    @Override
    protected void onDestroy() {
        // Leaving during the splash drops the pending step.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void showPager() {
        // Defaults to true, so a missing preference counts as a first launch.
        boolean firstTime = getSharedPreferences(LOG_TAG, MODE_PRIVATE).getBoolean(
                EXTRA_FIRST_TIME, true);
        if (firstTime) {
            // commit writes synchronously, so the flag is stored before the guide appears and
            // later launches skip the guide.
            getSharedPreferences(LOG_TAG, MODE_PRIVATE)
                    .edit()
                    .putBoolean(EXTRA_FIRST_TIME, false)
                    .commit();
            findViewById(R.id.indicater).setVisibility(View.VISIBLE);
            findViewById(R.id.website).setVisibility(View.GONE);
            findViewById(R.id.logo).setVisibility(View.GONE);
            mViewPager.setVisibility(View.VISIBLE);
            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(DURATION_SHOW_TIME);
            findViewById(R.id.guide_group).startAnimation(anim);
        } else {
            // Not a first launch, so go straight to HomeActivity; onClick ignores its argument, so
            // null is accepted.
            onClick(null);
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * The view is not read, so this serves both the start button and the direct call from
     * showPager.
     */
    public void onClick(View v) {
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onPageSelected(int position) {
        if (position == TOTAL_PAGES - 1) {
            // The visibility checks stop the slide animation from replaying when the button is
            // already in the target state.
            if (mStartInterview.getVisibility() == View.GONE) {
                mStartInterview.setVisibility(View.VISIBLE);
                mStartInterview.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom));
            }
        } else if (position == TOTAL_PAGES - 2) {
            if (mStartInterview.getVisibility() == View.VISIBLE) {
                mStartInterview.startAnimation(AnimationUtils.loadAnimation(this,
                        R.anim.slide_out_from_bottom));
                mStartInterview.setVisibility(View.GONE);
            }
        }
        // Exactly one indicator, the one at position, shows as selected.
        for (int i = 0; i < TOTAL_PAGES; i++) {
            mIndicater[i]
                    .setImageResource(position == i ? R.drawable.icon_indicater_white_selected
                            : R.drawable.icon_indicater_white_normal);
        }
    }

    class GuideAdapter extends PagerAdapter {

        /**
         * Indexed by position in instantiateItem, so its length must stay equal to TOTAL_PAGES.
         */
        int[] drawables = new int[] {
                R.drawable.guide_first,
                R.drawable.guide_second,
                R.drawable.guide_third,
                R.drawable.guide_forth
        };

        public GuideAdapter() {
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is a plain full-size View with the guide image as its background; it is
            // added to the container and returned as the page key.
            View view = new View(LogoActivity.this);
            view.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            view.setBackgroundResource(drawables[position]);

            container.addView(view);
            return view;
        }

        @Override
        public int getCount() {
            return TOTAL_PAGES;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the key, so identity is the match.
            return view == object;
        }

    }

}
