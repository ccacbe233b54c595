/*
 * Paints the drawable as a circle through a BitmapShader whose matrix center-crops the bitmap onto
 * the circle's square, then strokes the border ring on top. The shader is built lazily in onDraw
 * and cached against the drawable it came from. Border width, overlay and size changes clear
 * shaderSource so the next draw rebuilds it, while a colour change only redraws.
 */
package com.lordavex.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Round avatar view: its drawable is scaled to fill the view (center crop) and cut to a circle,
 * with an optional border ring. Without the overlay flag the image circle sits inside the ring;
 * with it the ring is drawn over the edge of the image.
 */
public class CircleImageView extends ImageView {

    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shaderMatrix = new Matrix();
    private final RectF contentRect = new RectF();

    private int borderColor = Color.BLACK;
    private int borderWidth = 0;
    private boolean borderOverlay = false;

    // The drawable the shader was built from, so a new image (or a new size) rebuilds it.
    private Drawable shaderSource;
    /**
     * Bitmap behind the current shader; when the drawable yields none, no image circle is drawn.
     */
    private Bitmap bitmap;

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBorderColor(int color) {
        if (color == borderColor) {
            return;
        }
        borderColor = color;
        invalidate();
    }

    public void setBorderColorResource(int colorRes) {
        setBorderColor(getContext().getResources().getColor(colorRes));
    }

    public void setBorderWidth(int borderWidth) {
        if (borderWidth == this.borderWidth) {
            return;
        }
        this.borderWidth = borderWidth;
        // The border width changes the image radius and so the shader matrix; clearing
        // shaderSource makes the next draw call buildShader.
        shaderSource = null;
        invalidate();
    }

    public void setBorderOverlay(boolean borderOverlay) {
        if (borderOverlay == this.borderOverlay) {
            return;
        }
        this.borderOverlay = borderOverlay;
        shaderSource = null;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Centre and radius depend on the size, so the shader is rebuilt on the next draw.
        shaderSource = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        float availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // The circle fits the smaller side inside the padding: a 100x80 view with 10 px padding
        // all round leaves 80x60, a diameter of 60 and a centre at (50, 40).
        float diameter = Math.min(availableWidth, availableHeight);
        if (diameter <= 0) {
            return;
        }
        float centerX = getPaddingLeft() + availableWidth / 2f;
        float centerY = getPaddingTop() + availableHeight / 2f;
        float outerRadius = diameter / 2f;

        if (drawable != null) {
            // Compared by identity, so only a different drawable object, or a cleared
            // shaderSource, rebuilds the shader.
            if (drawable != shaderSource) {
                buildShader(drawable, centerX, centerY, outerRadius);
            }
            if (bitmap != null) {
                // With overlay the image reaches the outer edge and the ring covers its rim;
                // without it the image shrinks by the whole border, so radius 30 and border 4 give
                // 26.
                float imageRadius = borderOverlay ? outerRadius : outerRadius - borderWidth;
                canvas.drawCircle(centerX, centerY, imageRadius, bitmapPaint);
            }
        }

        if (borderWidth > 0) {
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(borderWidth);
            borderPaint.setColor(borderColor);
            // A stroke is centred on its path, so radius 30 and border 4 stroke at 28 and cover 26
            // to 30, staying inside the outer radius.
            canvas.drawCircle(centerX, centerY, outerRadius - borderWidth / 2f, borderPaint);
        }
    }

    /**
     * Takes the bitmap of the drawable (other drawables are drawn into one at the view's size)
     * and maps it center-cropped onto the image circle.
     */
    private void buildShader(Drawable drawable, float centerX, float centerY, float outerRadius) {
        shaderSource = drawable;
        // The diameter is only used for drawables with no intrinsic size.
        bitmap = toBitmap(drawable, (int) (outerRadius * 2));
        if (bitmap == null) {
            bitmapPaint.setShader(null);
            return;
        }
        float imageRadius = borderOverlay ? outerRadius : outerRadius - borderWidth;
        contentRect.set(centerX - imageRadius, centerY - imageRadius, centerX + imageRadius, centerY + imageRadius);

        // The larger scale makes the bitmap cover the square and overflow on one axis: a 200x100
        // bitmap in a 52 px square scales by 0.52 to 104x52, and dx shifts it 26 px left to centre
        // it.
        float scale = Math.max(contentRect.width() / bitmap.getWidth(), contentRect.height() / bitmap.getHeight());
        float dx = contentRect.left + (contentRect.width() - bitmap.getWidth() * scale) / 2f;
        float dy = contentRect.top + (contentRect.height() - bitmap.getHeight() * scale) / 2f;
        shaderMatrix.setScale(scale, scale);
        shaderMatrix.postTranslate(dx, dy);

        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(shaderMatrix);
        bitmapPaint.setShader(shader);
    }

    private Bitmap toBitmap(Drawable drawable, int size) {
        // A BitmapDrawable's own bitmap is used directly.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size, such as a plain colour, are drawn at the diameter.
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : size;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : size;
        // A diameter under 1 px truncates size to 0, so a drawable with no intrinsic size then
        // gives no bitmap.
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // The drawable's bounds are saved and restored so drawing it into the temporary bitmap
        // leaves its layout elsewhere unchanged.
        android.graphics.Rect bounds = drawable.copyBounds();
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        drawable.setBounds(bounds);
        return result;
    }
}
