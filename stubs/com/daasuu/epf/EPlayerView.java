// Stand-in for ExoPlayerFilter (com.daasuu.epf): EPlayerView (not served). A plain view: it holds
// the player and the filter and draws nothing; onPause and onResume start and stop no GL thread.
package com.daasuu.epf;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.daasuu.epf.filter.GlFilter;
import com.google.android.exoplayer2.SimpleExoPlayer;

public class EPlayerView extends GLSurfaceView {
    private SimpleExoPlayer player;
    private GlFilter glFilter;

    public EPlayerView(Context context) {
        super(context);
    }

    public EPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EPlayerView setSimpleExoPlayer(SimpleExoPlayer player) {
        this.player = player;
        return this;
    }

    public void setGlFilter(GlFilter glFilter) {
        this.glFilter = glFilter;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }
}
