/*
 * Draws a bitmap unscaled at the canvas origin, with dithering and bitmap filtering on. Its
 * intrinsic and minimum sizes are the bitmap's dimensions, taken once at construction, or 0 by 0
 * for a null bitmap.
 */
package com.lordavex.imagecropper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class CroppedBitmapDrawable extends Drawable {

    protected Bitmap bitmap;
    protected Paint paint;
    /**
     * Fixed in the constructor; replacing the protected bitmap later does not update these.
     */
    protected int width;
    protected int height;

    public CroppedBitmapDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;

        if (this.bitmap != null) {
            width = this.bitmap.getWidth();
            height = this.bitmap.getHeight();
        } else {
            width = 0;
            height = 0;
        }

        paint = new Paint();
        paint.setDither(true);
        paint.setFilterBitmap(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // A null or recycled bitmap draws nothing, because drawing a recycled bitmap would throw.
        if (bitmap != null && !bitmap.isRecycled()) {
            // Draws at 0,0 and ignores getBounds, so the size comes from the bitmap itself.
            canvas.drawBitmap(bitmap, 0, 0, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public int getMinimumWidth() {
        return width;
    }

    @Override
    public int getMinimumHeight() {
        return height;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public int getOpacity() {
        // Reported as translucent whatever the bitmap holds, so callers never assume it is opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
