package com.lordavex.imagecropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Crop view: shows a bitmap (as a CroppedBitmapDrawable) under a fixed crop frame of the chosen
 * aspect ratio. The user pans with one finger, zooms with two or with a double tap; on release the
 * image eases back so that it covers the whole frame at a zoom between the fitting scale and three
 * times that. getCroppedImage returns a new bitmap of the part inside the frame.
 */
public class ImageCropView extends ImageView {

    private static final float MAX_ZOOM = 3f;
    private static final float DOUBLE_TAP_ZOOM = 2f;
    private static final long SETTLE_DURATION = 300;

    private final Matrix matrix = new Matrix();
    private final float[] matrixValues = new float[9];
    private final RectF cropRect = new RectF();
    private final Paint overlayPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Easing easing = new CubicEasing();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    private Bitmap bitmap;
    private int aspectX = 1;
    private int aspectY = 1;
    private boolean scaling;
    private boolean settling;

    // State of the easing from the current matrix to the target one.
    private long settleStart;
    private float fromScale;
    private float fromX;
    private float fromY;
    private float toScale;
    private float toX;
    private float toY;

    public ImageCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);

        overlayPaint.setColor(Color.argb(160, 0, 0, 0));
        overlayPaint.setStyle(Paint.Style.FILL);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                scaling = true;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                // Pinching may go a little past the limits; the release eases it back.
                float target = Math.max(getMinScale() / 2f, Math.min(scale * detector.getScaleFactor(), getMaxScale() * 1.5f));
                float factor = target / scale;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!scaling) {
                    matrix.postTranslate(-distanceX, -distanceY);
                    setImageMatrix(matrix);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (bitmap == null) {
                    return false;
                }
                // Zooms in once, and back to the fitting scale when already zoomed in.
                float minScale = getMinScale();
                float target = getScale() < minScale * DOUBLE_TAP_ZOOM * 0.9f ? minScale * DOUBLE_TAP_ZOOM : minScale;
                animateTo(target, e.getX(), e.getY());
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        setImageDrawable(bitmap != null ? new CroppedBitmapDrawable(bitmap) : null);
        resetMatrix();
    }

    /**
     * Sets the frame's shape, for example 1, 1 for a square, and fits the image to it again.
     */
    public void setAspectRatio(int x, int y) {
        aspectX = x;
        aspectY = y;
        updateCropRect();
        resetMatrix();
    }

    /**
     * True while the user zooms or while the image is easing back into the frame; the crop is not
     * final then.
     */
    public boolean isChangingScale() {
        return scaling || settling;
    }

    /**
     * The part of the bitmap inside the crop frame, in the bitmap's own pixels, as a new bitmap.
     * Null when no bitmap is set or the view is not laid out.
     */
    public Bitmap getCroppedImage() {
        if (bitmap == null || bitmap.isRecycled() || cropRect.isEmpty()) {
            return null;
        }
        float scale = getScale();
        matrix.getValues(matrixValues);
        float translateX = matrixValues[Matrix.MTRANS_X];
        float translateY = matrixValues[Matrix.MTRANS_Y];

        int left = Math.max(0, Math.round((cropRect.left - translateX) / scale));
        int top = Math.max(0, Math.round((cropRect.top - translateY) / scale));
        int right = Math.min(bitmap.getWidth(), Math.round((cropRect.right - translateX) / scale));
        int bottom = Math.min(bitmap.getHeight(), Math.round((cropRect.bottom - translateY) / scale));
        if (right <= left || bottom <= top) {
            return null;
        }

        Bitmap cropped = Bitmap.createBitmap(right - left, bottom - top, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cropped);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(bitmap, new Rect(left, top, right, bottom), new Rect(0, 0, right - left, bottom - top), paint);
        return cropped;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateCropRect();
        resetMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A new touch takes the image where the easing left it.
            removeCallbacks(settleRunnable);
            settling = false;
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            scaling = false;
            // After a double tap the zoom is already easing to its target.
            if (!settling) {
                float scale = getScale();
                animateTo(Math.max(getMinScale(), Math.min(scale, getMaxScale())), cropRect.centerX(), cropRect.centerY());
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cropRect.isEmpty()) {
            return;
        }
        // Dims everything outside the frame, then outlines the frame.
        int width = getWidth();
        int height = getHeight();
        canvas.drawRect(0, 0, width, cropRect.top, overlayPaint);
        canvas.drawRect(0, cropRect.bottom, width, height, overlayPaint);
        canvas.drawRect(0, cropRect.top, cropRect.left, cropRect.bottom, overlayPaint);
        canvas.drawRect(cropRect.right, cropRect.top, width, cropRect.bottom, overlayPaint);
        canvas.drawRect(cropRect, framePaint);
    }

    /**
     * The largest rectangle of the aspect ratio that fits inside the padding, centered.
     */
    private void updateCropRect() {
        float availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (availableWidth <= 0 || availableHeight <= 0 || aspectX <= 0 || aspectY <= 0) {
            cropRect.setEmpty();
            return;
        }
        float width = availableWidth;
        float height = width * aspectY / aspectX;
        if (height > availableHeight) {
            height = availableHeight;
            width = height * aspectX / aspectY;
        }
        float left = getPaddingLeft() + (availableWidth - width) / 2f;
        float top = getPaddingTop() + (availableHeight - height) / 2f;
        cropRect.set(left, top, left + width, top + height);
    }

    /**
     * Scales the image so that it just covers the frame and centers it on the frame.
     */
    private void resetMatrix() {
        removeCallbacks(settleRunnable);
        settling = false;
        if (bitmap == null || cropRect.isEmpty()) {
            return;
        }
        float scale = getMinScale();
        matrix.setScale(scale, scale);
        matrix.postTranslate(cropRect.centerX() - bitmap.getWidth() * scale / 2f,
                cropRect.centerY() - bitmap.getHeight() * scale / 2f);
        setImageMatrix(matrix);
    }

    private float getScale() {
        matrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    private float getMinScale() {
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return 1f;
        }
        return Math.max(cropRect.width() / bitmap.getWidth(), cropRect.height() / bitmap.getHeight());
    }

    private float getMaxScale() {
        return getMinScale() * MAX_ZOOM;
    }

    private final Runnable settleRunnable = new Runnable() {
        @Override
        public void run() {
            long elapsed = Math.min(SETTLE_DURATION, SystemClock.uptimeMillis() - settleStart);
            float scale = (float) easing.easeOut(elapsed, fromScale, toScale - fromScale, SETTLE_DURATION);
            float x = (float) easing.easeOut(elapsed, fromX, toX - fromX, SETTLE_DURATION);
            float y = (float) easing.easeOut(elapsed, fromY, toY - fromY, SETTLE_DURATION);
            matrix.setScale(scale, scale);
            matrix.postTranslate(x, y);
            setImageMatrix(matrix);
            if (elapsed < SETTLE_DURATION) {
                postOnAnimation(this);
            } else {
                settling = false;
            }
        }
    };

    /**
     * Eases the image to the given scale, keeping the bitmap point under (focusX, focusY) in
     * place as far as the frame allows: the image always ends up covering the frame.
     */
    private void animateTo(float targetScale, float focusX, float focusY) {
        if (bitmap == null || cropRect.isEmpty()) {
            return;
        }
        removeCallbacks(settleRunnable);
        matrix.getValues(matrixValues);
        fromScale = matrixValues[Matrix.MSCALE_X];
        fromX = matrixValues[Matrix.MTRANS_X];
        fromY = matrixValues[Matrix.MTRANS_Y];

        float pointX = (focusX - fromX) / fromScale;
        float pointY = (focusY - fromY) / fromScale;
        toScale = targetScale;
        float imageWidth = bitmap.getWidth() * toScale;
        float imageHeight = bitmap.getHeight() * toScale;
        toX = Math.max(cropRect.right - imageWidth, Math.min(focusX - pointX * toScale, cropRect.left));
        toY = Math.max(cropRect.bottom - imageHeight, Math.min(focusY - pointY * toScale, cropRect.top));

        if (toScale == fromScale && toX == fromX && toY == fromY) {
            settling = false;
            return;
        }
        settling = true;
        settleStart = SystemClock.uptimeMillis();
        postOnAnimation(settleRunnable);
    }
}
