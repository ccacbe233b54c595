/*
 * Collects tooltips anchored to views inside a root ViewGroup and shows the first one on demand.
 * addToolTip appends a configured ToolTipBuilder.ToolTip to an ordered list. showFirstToolTip then
 * displays entry 0 with its own listener.
 */
package com.lordavex.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lordavex.R;
import com.lordavex.views.TipView;
import com.lordavex.views.tooltip.ToolTipBuilder;

import java.util.ArrayList;
import java.util.List;

public class ToolTipQueue implements ToolTipBuilder.ToolTipListener {

    private final Context context;
    private List<ToolTipBuilder.ToolTip> mToolTips;
    private final ViewGroup rootView;

    public ToolTipQueue(Context context, ViewGroup viewGroup) {
        this.context = context;
        this.mToolTips = new ArrayList<>();
        this.rootView = viewGroup;
    }

    /**
     * Each tooltip wraps a new TipView holding the hint and hides itself after a duration of 4000.
     * Its style uses the tooltip_size dimension, truncated to int, for both sizes, together with
     * the primary color.
     */
    public void addToolTip(String hint, View view, int gravity) {
        TipView tipView = new TipView(context);
        tipView.setText(hint);

        //Tool tip builderi initialize et
        ToolTipBuilder.ToolTip toolTipBuilder =
                new ToolTipBuilder.ToolTip(context)
                        .withAnchor(view, gravity)
                        .withContentView(tipView)
                        .withAutoHide(true)
                        .withDuration(4000)
                        .withListener(this)
                        .withRootView(rootView)
                        .withStyle(new ToolTipBuilder.ToolTipStyle((int) context.getResources().getDimension(R.dimen.tooltip_size), (int) context.getResources().getDimension(R.dimen.tooltip_size), context.getResources().getColor(R.color.colorPrimary)));
        mToolTips.add(toolTipBuilder);
    }

    /**
     * Tum toolti loglari geldikten sonra bu metot cagrilmalidir.
     */
    public void showFirstToolTip() {
        // Throws IndexOutOfBoundsException if no tooltip was added. The no-op listener set here
        // replaces this queue as the first tooltip's listener, and later entries are not shown
        // when it closes.
        mToolTips.get(0).withListener(new ToolTipBuilder.ToolTipListener() {
            @Override
            public void onToolTipClosed() {
            }
        }).show();
    }

    @Override
    public void onToolTipClosed() {

    }
}
