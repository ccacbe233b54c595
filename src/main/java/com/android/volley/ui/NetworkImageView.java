/*
 * An ImageView that fetches its bitmap through a Volley ImageLoader once it has been laid out.
 * Each onLayout call runs loadImageIfNecessary. That method does nothing while the view has no
 * size, shows the default image for an empty URL, and keeps a request already made for the same
 * URL. Otherwise it cancels the old request and starts a new one, sized from the view or from a
 * SimpleImageLoader's limits. The returned ImageContainer is kept so later passes can compare URLs
 * and detaching can cancel it; results are applied with an optional fade and forwarded to
 * imageListener.
 */
package com.android.volley.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.cache.SimpleImageLoader;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.VolleyError;
import com.android.volley.Response;

public class NetworkImageView extends ImageView {
    protected ImageLoader imageLoader;
    int defaultImageResId;
    int errorImageResId;
    protected String imageUrl;
    protected ImageLoader.ImageContainer imageContainer;
    /**
     * Attribute set read in the constructor; index 0 of the resulting TypedArray is android:src,
     * whose resource id becomes the default image.
     */
    private final int[] attrs = new int[]{android.R.attr.src};

    private boolean fadeInImage = true;

    /**
     * Zero in either limit means no override, so loadImageIfNecessary falls back to the
     * SimpleImageLoader's own limit for that side.
     */
    private int maxHeight = 0;
    private int maxWidth = 0;
    private static final ColorDrawable TRANSPARENT_DRAWABLE = new ColorDrawable(
            android.graphics.Color.TRANSPARENT);
    /**
     * Optional callback told about each non-null bitmap after it has been applied to the view.
     */
    private Response.Listener<Bitmap> imageListener;

    public NetworkImageView(Context context) {
        this(context, null);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkImageView(Context context, AttributeSet attrs,
                            int defStyle) {
        super(context, attrs, defStyle);

        // With attrs null, as from the one-argument constructor, no XML values exist and
        // getResourceId returns the fallback 0, which leaves no default image.
        TypedArray a = context.obtainStyledAttributes(attrs, this.attrs);

        setDefaultImageResId(a.getResourceId(0, 0));
        a.recycle();
    }

    public void setDefaultImageResId(int defaultImage) {
        defaultImageResId = defaultImage;
    }

    public void setErrorImageResId(int errorImage) {
        errorImageResId = errorImage;
    }

    /**
     * These limits are read only when the loader is a SimpleImageLoader, and only on a later
     * layout pass; a request already made for the same URL is not restarted by changing them.
     */
    public void setMaxDimensions(int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    public void setMaxImageSize(int size) {
        setMaxDimensions(size, size);
    }

    public void setFadeInImage(boolean fadeInImage) {
        this.fadeInImage = fadeInImage;
    }

    public void setImageListener(Response.Listener<Bitmap> imageListener) {
        this.imageListener = imageListener;
    }

    public Response.Listener<Bitmap> getImageListener() {
        return imageListener;
    }

    /**
     * isInLayoutPass is true when called from onLayout and decides whether an immediate response
     * must be deferred with post.
     */
    void loadImageIfNecessary(final boolean isInLayoutPass) {
        // Both are 0 before the first layout.
        int width = getWidth();
        int height = getHeight();

        ImageView.ScaleType scaleType = getScaleType();

        boolean wrapWidth = false, wrapHeight = false;
        if (getLayoutParams() != null) {
            wrapWidth = getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT;
            wrapHeight = getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        // Without a size and without wrap_content in both directions there is nothing to load yet.
        boolean isFullyWrapContent = wrapWidth && wrapHeight;
        if (width == 0 && height == 0 && !isFullyWrapContent) {
            return;
        }

        if (TextUtils.isEmpty(imageUrl)) {
            // Dropping the container means a later non-empty URL always starts a fresh request.
            if (imageContainer != null) {
                imageContainer.cancelRequest();
                imageContainer = null;
            }
            showDefaultImage();
            return;
        }

        // A container whose URL equals imageUrl is an in-flight or finished load of the same
        // image, so repeated layout passes do not restart it.
        if (this.imageContainer != null && this.imageContainer.getRequestUrl() != null) {
            if (this.imageContainer.getRequestUrl().equals(this.imageUrl)) {
                return;
            } else {
                // A different URL cancels the old request so its result cannot overwrite the new
                // image; the default shows until the new load answers.
                this.imageContainer.cancelRequest();
                showDefaultImage();
            }
        }

        int maxWidth = 0;
        int maxHeight = 0;
        // For a SimpleImageLoader a nonzero limit set on the view wins. Otherwise the laid-out size is
        // used, with 0 for a wrap_content side; width 300 with wrap height gives 300 x 0.
        if (this.imageLoader instanceof SimpleImageLoader) {

            maxWidth = this.maxWidth == 0 ? ((SimpleImageLoader) this.imageLoader).getMaxImageWidth() : this.maxWidth;
            maxHeight = this.maxHeight == 0 ? ((SimpleImageLoader) this.imageLoader).getMaxImageHeight() : this.maxHeight;
        } else {

            maxWidth = wrapWidth ? 0 : width;
            maxHeight = wrapHeight ? 0 : height;
        }

        // get can call onResponse before it returns, so the container is stored only after the
        // call.
        ImageLoader.ImageContainer newContainer = this.imageLoader.get(imageUrl,
                new ImageLoader.ImageListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // With no error image set, whatever is showing stays, usually the default
                        // image from an earlier step.
                        if (errorImageResId != 0) {
                            setImageResource(errorImageResId);
                        }
                    }

                    @Override
                    public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {

                        // Defer an immediate result so the image is not set during the layout pass.
                        if (isImmediate && isInLayoutPass) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    // Calling back with isImmediate false runs the normal path on
                                    // a later message, after layout has finished.
                                    onResponse(response, false);
                                }
                            });
                            return;
                        }

                        // An immediate response with nothing cached carries a null bitmap; the
                        // default image then shows until the real response arrives.
                        if (response.getBitmap() != null) {
                            setBitmapWithFade(response.getBitmap(), fadeInImage);
                            if (imageListener != null) {
                                imageListener.onResponse(response.getBitmap());
                            }
                        } else if (defaultImageResId != 0) {
                            setImageResource(defaultImageResId);
                        }
                    }
                }, maxWidth, maxHeight, scaleType);

        imageContainer = newContainer;

    }

    @SuppressLint("NewApi")
    private void setBitmapWithFade(final Bitmap bitmap, final boolean isFade) {
        // The animator path needs fading on and hasHoneycombMR1 true; the first phase shrinks to
        // 95% and fades out over 100 ms, or 0 ms when nothing is shown yet.
        if (isFade && com.android.volley.misc.Utils.hasHoneycombMR1()) {
            animate()
                    .scaleY(0.95f)
                    .scaleX(0.95f)
                    .alpha(0f)
                    .setDuration(getDrawable() == null ? 0 : 100)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The bitmap is swapped only after the fade-out ends, then the view
                            // returns to full size and opacity over 100 ms.
                            setImageBitmap(bitmap);
                            // Clearing the listener on the second animation stops its end from
                            // running this callback again and re-setting the bitmap in a loop.
                            animate()
                                    .alpha(1f)
                                    .scaleY(1f)
                                    .scaleX(1f)
                                    .setDuration(100)
                                    .setListener(null);
                        }
                    });
        } else if (isFade) {
            // With no current drawable the crossfade starts from transparent, since the
            // TransitionDrawable needs two layers.
            Drawable d = getDrawable() != null ? getDrawable() : TRANSPARENT_DRAWABLE;
            BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
            TransitionDrawable td = new TransitionDrawable(new Drawable[]{d, bd});
            setImageDrawable(td);
            // Crossfades from the old drawable to the new bitmap over 200 ms.
            td.startTransition(200);
        } else {
            setImageBitmap(bitmap);
        }
    }

    protected void showDefaultImage() {
        if (defaultImageResId != 0) {
            setImageResource(defaultImageResId);
        } else {
            // With no default resource the view is cleared to show nothing.
            setImageBitmap(null);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // No load is attempted until a loader has been assigned.
        if (imageLoader != null) {
            loadImageIfNecessary(true);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling and dropping the container releases the bitmap, and lets the next layout
        // after reattaching start the load again.
        if (imageContainer != null) {
            imageContainer.cancelRequest();
            setImageBitmap(null);
            imageContainer = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

}
