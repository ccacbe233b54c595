package com.lordavex.ui;

import android.content.res.Resources;

/**
 * A scrollable page that is shown as a tab. Its scroll state and the flings it receives are
 * answered by the list it shows.
 */
public abstract class ScrollableTabFragment extends ScrollablePageFragment {

    public abstract boolean canScrollInDirection(int direction);

    public abstract void smoothScrollBy(int deltaY, long duration);

    public abstract void scrollToTop();

    public abstract String getTabName();

    @Override
    public abstract CharSequence getTitle(Resources resources);

    @Override
    public boolean canScrollVertically(int direction) {
        return canScrollInDirection(direction);
    }

    @Override
    public void onFlingOver(int y, long duration) {
        smoothScrollBy(y, duration);
    }
}
