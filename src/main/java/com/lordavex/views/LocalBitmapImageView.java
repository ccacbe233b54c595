/*
 * Lets a Volley NetworkImageView show a caller-supplied Bitmap instead of a url-loaded one:
 * setLocalImageBitmap stores it and requests a layout, and each later onLayout pass puts it back.
 */
package com.lordavex.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.android.volley.ui.NetworkImageView;

public class LocalBitmapImageView extends NetworkImageView {

    private boolean hasLocalBitmap;
    private Bitmap localBitmap;

    public void setLocalImageBitmap(Bitmap bitmap) {
        // Use the provided image instead of loading from a url
        if(bitmap != null) hasLocalBitmap = true;
        // Once true, the flag is never reset, so a later null bitmap makes onLayout set a null
        // image.
        localBitmap = bitmap;
        requestLayout();
    }

    public LocalBitmapImageView(Context context) {
        this(context, null);
    }

    public LocalBitmapImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocalBitmapImageView(Context context, AttributeSet attrs,
                          int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom){
        super.onLayout(changed, left, top, right, bottom);
        // Runs after super.onLayout, so the local bitmap replaces whatever the superclass layout
        // step sets.
        if(hasLocalBitmap){
            setImageBitmap(localBitmap);
        }
    }

}
