package com.lordavex.ui;

import android.content.res.Resources;

import com.lordavex.BaseFragment;

/**
 * A page of a ScrollPagerAdapter that sits under a ScrollableLayout header. The layout asks the
 * current page whether it can still scroll, and hands it the rest of a fling once the header is
 * collapsed.
 */
public abstract class ScrollablePageFragment extends BaseFragment {

    /**
     * Same meaning as View.canScrollVertically: a negative direction asks about scrolling up.
     */
    public abstract boolean canScrollVertically(int direction);

    /**
     * Called with the distance and duration of the fling that the header could not consume.
     */
    public abstract void onFlingOver(int y, long duration);

    /**
     * The tab title of this page.
     */
    public abstract CharSequence getTitle(Resources resources);
}
