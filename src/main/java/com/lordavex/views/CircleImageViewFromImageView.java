package com.lordavex.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The round image view used where a plain ImageView stood before (the profile photo pickers). It
 * draws like CircleImageView.
 */
public class CircleImageViewFromImageView extends CircleImageView {

    public CircleImageViewFromImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
