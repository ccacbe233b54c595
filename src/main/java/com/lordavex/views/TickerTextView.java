/*
 * Shows one line of text as a looping marquee. startScrolling drives a linear Scroller across the
 * text plus the view width, and computeScroll restarts it from the right edge each time it
 * finishes. The view stays invisible until the first scroll starts.
 */
package com.lordavex.views;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

public class TickerTextView extends AppCompatTextView {

    private Scroller scroller;

    //Duration of complete scroll in milliseconds
    private int rndDuration = 10000;

    /**
     * The starting scrollX of the next scroll: 0 at first, then minus the view width after each
     * restart.
     */
    private int scrollOffset = 0;

    private boolean scrollPending = true;

    public TickerTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setSingleLine();
        this.setEllipsize(null);
        this.setVisibility(INVISIBLE);
    }

    public TickerTextView(Context context) {
        this(context, null);
        this.setSingleLine();
        this.setEllipsize(null);
        this.setVisibility(INVISIBLE);
    }

    public TickerTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
        this.setSingleLine();
        this.setEllipsize(null);
        this.setVisibility(INVISIBLE);
    }

    public void restartScroll(){
        // A negative start puts the text just past the right edge, so it enters from there.
        scrollOffset = -1 * getWidth();
        scrollPending = true;
        startScrolling();
    }

    public void startScrolling(){
        // Runs once per pending flag, so repeated calls during a scroll do nothing.
        if(!scrollPending) return;

        setHorizontallyScrolling(true);
        scroller = new Scroller(getContext(), new LinearInterpolator());
        setScroller(scroller);
        int scrollingLen = measureScrollWidth();
        // For example, text of 300 px in a 200 px view with offset -200 gives length 500, distance
        // 500 and the full 10000 ms. Offset 0 gives distance 300 and 6000 ms, so the speed stays
        // the same.
        int distance = scrollingLen - (getWidth() + scrollOffset);
        int duration = Double.valueOf(rndDuration * distance * 1.00000d / (scrollingLen)).intValue();

        this.setVisibility(VISIBLE);
        scroller.startScroll(scrollOffset, 0, distance, 0, duration);
        invalidate();
        scrollPending = false;
    }


    private int measureScrollWidth() {
        TextPaint paint = this.getPaint();
        Rect bounds = new Rect();
        String text = this.getText().toString();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // Adding the view width lets the text fully leave the left edge.
        return bounds.width() + this.getWidth();
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (scroller == null)
            return;

        if (scroller.isFinished() && !scrollPending)
            this.restartScroll();
    }

    public int getRndDuration() {
        return rndDuration;
    }

    public void setRndDuration(int duration) {
        this.rndDuration = duration;
    }
}
