package com.lordavex.ui;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pager adapter over a fixed list of scrollable pages. Page titles come from the pages, and the
 * ScrollableLayout above the pager asks it whether the page at a position can still scroll.
 */
public class ScrollPagerAdapter extends FragmentPagerAdapter {

    private final Resources resources;
    private final List<ScrollablePageFragment> pages;

    public ScrollPagerAdapter(FragmentManager fragmentManager, Resources resources, List<ScrollablePageFragment> pages) {
        super(fragmentManager);
        this.resources = resources;
        this.pages = pages;
    }

    @Override
    public Fragment getItem(int position) {
        return pages.get(position);
    }

    @Override
    public int getCount() {
        return pages != null ? pages.size() : 0;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pages.get(position).getTitle(resources);
    }

    public ScrollablePageFragment getPage(int position) {
        return pages.get(position);
    }

    /**
     * An empty pager, or a position outside the list, has nothing that can scroll.
     */
    public boolean canScrollPage(int position, int direction) {
        if (position < 0 || position >= getCount()) {
            return false;
        }
        ScrollablePageFragment page = pages.get(position);
        return page != null && page.canScrollVertically(direction);
    }
}
