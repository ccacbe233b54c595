/*
 * Draws a progress bar as filled rectangles, one per recorded segment, each spanning from its
 * start to its end x position over the full view height. updateSegments is the only method that
 * changes the list: it grows the last segment, adds a new one or removes the last one, then
 * invalidates so that onDraw repaints. Segment bounds are used directly as x coordinates in
 * pixels.
 */
package com.lordavex.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.lordavex.R;
import com.lordavex.utils.LogManager;

import java.util.ArrayList;
import java.util.List;

public class StopMotionProgressBar extends View {
    /**
     * Horizontal pixel range of one recorded stretch of progress.
     */
    class ProgressSegment {
        float start;
        float end;
    }

    Paint paint = new Paint();
    List<ProgressSegment> segments = new ArrayList<>();

    public StopMotionProgressBar(Context context) {
        super(context);
        initPaint(context);
    }

    public StopMotionProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    public StopMotionProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context);
    }

    private void initPaint(Context context) {
        paint.setStrokeWidth(3.0F);
        // The fill color comes from the colorPrimary resource.
        paint.setColor(getResources().getColor(R.color.colorPrimary));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int len = segments.size();
        for (int i = 0; i < len; ++i) {
            final ProgressSegment segment = this.segments.get(i);
            canvas.drawRect(segment.start,
                    0,
                    segment.end,
                    getHeight(),
                    paint
            );
        }
    }

    @Override
    public void invalidate(Rect dirty) {
        LogManager.getInstance().logDebug("Tamsel", "invalidate: " + dirty);
        super.invalidate(dirty);
    }

    public int getProgressBarWidth() {
        return getWidth();
    }

    /**
     * Action 1 records progress. With no segments, or when start differs from the last segment's
     * start, a new segment is added; otherwise only the last segment's end moves. E.g. (0,40) then
     * (0,90) leaves one segment from 0 to 90, while a following (90,120) adds a second. Any other
     * action removes the last segment, ignores start and end, and does nothing on an empty list.
     */
    public void updateSegments(float start, float end, int action) {
        int len = this.segments.size();
        if (1 == action) {
            if (len == 0) {
                ProgressSegment segment = new ProgressSegment();
                segment.start = start;
                segment.end = end;
                this.segments.add(segment);

                Log.d("PROGRESSBAR", "ADD " + this.segments.size());
            } else {
                ProgressSegment segment = this.segments.get(len - 1);
                if (start == segment.start) {
                    segment.end = end;
                    this.segments.set(len - 1, segment);
                } else {
                    ProgressSegment newSegment = new ProgressSegment();
                    newSegment.start = start;
                    newSegment.end = end;
                    this.segments.add(newSegment);

                    Log.d("PROGRESSBAR", "ADD NO ZERO" + this.segments.size());
                }
            }
        } else {
            if (len != 0) {
                this.segments.remove(len - 1);
            }
        }

        // The whole view is invalidated so that the full bar is redrawn.
        invalidate();
    }
}
