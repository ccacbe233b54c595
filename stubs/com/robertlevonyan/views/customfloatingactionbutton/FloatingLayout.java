// Stand-in for CustomFloatingActionButton (com.robertlevonyan.views.customfloatingactionbutton):
// FloatingLayout (not served). Its first child is the menu button: a tap on it shows the other
// children (expand) or hides them again (collapse), and the listener hears of each step.
package com.robertlevonyan.views.customfloatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class FloatingLayout extends FrameLayout {

    public interface OnMenuExpandedListener {
        void onMenuExpanded();

        void onMenuWillExpand();

        void onMenuCollapsed();
    }

    private OnMenuExpandedListener onMenuExpandedListener;
    private boolean isExpanded;

    public FloatingLayout(Context context) {
        super(context);
    }

    public FloatingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnMenuExpandedListener(OnMenuExpandedListener listener) {
        onMenuExpandedListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() == 0) return;
        setMenuItemsVisibility(GONE);
        getChildAt(0).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isExpanded) {
                    collapseViews();
                } else {
                    expandViews();
                }
                isExpanded = !isExpanded;
            }
        });
    }

    private void expandViews() {
        if (onMenuExpandedListener != null) onMenuExpandedListener.onMenuWillExpand();
        // Items appear at once with no animation, so onMenuExpanded follows immediately, where the
        // library animates the menu open.
        setMenuItemsVisibility(VISIBLE);
        if (onMenuExpandedListener != null) onMenuExpandedListener.onMenuExpanded();
    }

    private void collapseViews() {
        // Items are hidden at once with no closing animation before onMenuCollapsed.
        setMenuItemsVisibility(GONE);
        if (onMenuExpandedListener != null) onMenuExpandedListener.onMenuCollapsed();
    }

    private void setMenuItemsVisibility(int visibility) {
        for (int i = 1; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(visibility);
        }
    }
}
