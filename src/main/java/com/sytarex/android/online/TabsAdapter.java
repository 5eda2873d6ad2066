/*
 * Builds pager pages from an array of fragment classes; the array's length is the page count and
 * its order is the page order.
 */
package com.sytarex.android.online;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Pager adapter with one page per fragment class, in the order given; each fragment is made the
 * first time its page is needed.
 */
public class TabsAdapter extends FragmentPagerAdapter {
    private final Context mContext;
    private final Class<? extends Fragment>[] mTabClasses;

    public TabsAdapter(Context context, FragmentManager fm, Class<? extends Fragment>[] tabClasses) {
        super(fm);
        mContext = context;
        mTabClasses = tabClasses;
    }

    @Override
    public Fragment getItem(int position) {
        // Fragment.instantiate works from the class name and the public no-argument constructor,
        // so each class must have one.
        return Fragment.instantiate(mContext, mTabClasses[position].getName());
    }

    @Override
    public int getCount() {
        return mTabClasses.length;
    }
}
