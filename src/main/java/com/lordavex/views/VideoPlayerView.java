package com.lordavex.views;

import android.content.Context;
import android.util.AttributeSet;

import com.devbrackets.android.exomedia.ui.widget.VideoView;

/**
 * The video view of the preview screen, created in code: ExoMedia's VideoView with its player,
 * listeners and scale type.
 */
public class VideoPlayerView extends VideoView {

    public VideoPlayerView(Context context) {
        super(context);
    }

    public VideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
