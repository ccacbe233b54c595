package com.lordavex.views;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;

/**
 * Snaps a linear list so that an item lines up with the start (Gravity.START, TOP, LEFT) or the
 * end (Gravity.END, BOTTOM, RIGHT) of the list instead of its center. While disabled it snaps
 * nothing and flings run freely. Unless setSnapLastItem(true), a list scrolled to its very end
 * stays there instead of pulling the last items back to the snap edge.
 */
public class GravitySnapHelper extends LinearSnapHelper {

    private final int gravity;
    private boolean snapLastItem = false;
    private boolean enabled = true;
    private boolean isRtl;
    private OrientationHelper verticalHelper;
    private OrientationHelper horizontalHelper;

    public GravitySnapHelper(int gravity) {
        this.gravity = gravity;
    }

    @Override
    public void attachToRecyclerView(@Nullable RecyclerView recyclerView) throws IllegalStateException {
        if (recyclerView != null) {
            isRtl = ViewCompat.getLayoutDirection(recyclerView) == ViewCompat.LAYOUT_DIRECTION_RTL;
        }
        super.attachToRecyclerView(recyclerView);
    }

    public void setSnapLastItem(boolean snapLastItem) {
        this.snapLastItem = snapLastItem;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        int[] out = new int[2];
        if (layoutManager.canScrollHorizontally()) {
            out[0] = distance(targetView, getHorizontalHelper(layoutManager), snapsToStart(true));
        }
        if (layoutManager.canScrollVertically()) {
            out[1] = distance(targetView, getVerticalHelper(layoutManager), snapsToStart(false));
        }
        return out;
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        if (!enabled) {
            return null;
        }
        if (!(layoutManager instanceof LinearLayoutManager)) {
            return super.findSnapView(layoutManager);
        }
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        boolean horizontal = linearLayoutManager.canScrollHorizontally();
        OrientationHelper helper = horizontal ? getHorizontalHelper(layoutManager) : getVerticalHelper(layoutManager);
        boolean toStart = snapsToStart(horizontal);
        // A reversed layout, or a horizontal one right to left, puts the first adapter item at the
        // end edge.
        boolean reversed = linearLayoutManager.getReverseLayout() != (horizontal && isRtl);
        return findEdgeView(linearLayoutManager, helper, toStart != reversed, toStart);
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        if (!enabled) {
            return RecyclerView.NO_POSITION;
        }
        return super.findTargetSnapPosition(layoutManager, velocityX, velocityY);
    }

    /**
     * Whether the items snap to the start edge of the helper's axis (left or top). Gravity.START
     * and END follow the layout direction on a horizontal list.
     */
    private boolean snapsToStart(boolean horizontal) {
        if (gravity == Gravity.START) {
            return !horizontal || !isRtl;
        }
        if (gravity == Gravity.END) {
            return horizontal && isRtl;
        }
        return gravity == Gravity.TOP || gravity == Gravity.LEFT;
    }

    private int distance(View targetView, OrientationHelper helper, boolean toStart) {
        if (toStart) {
            return helper.getDecoratedStart(targetView) - helper.getStartAfterPadding();
        }
        return helper.getDecoratedEnd(targetView) - helper.getEndAfterPadding();
    }

    /**
     * Finds the item to line up with the snap edge: the visible one nearest to it if at least
     * half of it shows, else its neighbour. fromFirst tells whether the items at the snap edge
     * are the first adapter items, toStart whether the snap edge is the start of the axis. When
     * the list already shows its far end completely and the last item must not snap, nothing
     * snaps.
     */
    private View findEdgeView(LinearLayoutManager layoutManager, OrientationHelper helper, boolean fromFirst, boolean toStart) {
        int position = fromFirst ? layoutManager.findFirstVisibleItemPosition() : layoutManager.findLastVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            return null;
        }
        int farEnd = fromFirst ? layoutManager.getItemCount() - 1 : 0;
        int farVisible = fromFirst ? layoutManager.findLastCompletelyVisibleItemPosition()
                : layoutManager.findFirstCompletelyVisibleItemPosition();
        if (!snapLastItem && farVisible == farEnd) {
            return null;
        }

        View child = layoutManager.findViewByPosition(position);
        if (child == null) {
            return null;
        }
        int visible = toStart ? helper.getDecoratedEnd(child) - helper.getStartAfterPadding()
                : helper.getEndAfterPadding() - helper.getDecoratedStart(child);
        if (visible >= helper.getDecoratedMeasurement(child) / 2) {
            return child;
        }
        if (position == farEnd) {
            return snapLastItem ? child : null;
        }
        return layoutManager.findViewByPosition(fromFirst ? position + 1 : position - 1);
    }

    private OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) {
        if (verticalHelper == null || verticalHelper.getLayoutManager() != layoutManager) {
            verticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
        }
        return verticalHelper;
    }

    private OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager) {
        if (horizontalHelper == null || horizontalHelper.getLayoutManager() != layoutManager) {
            horizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
        }
        return horizontalHelper;
    }
}
