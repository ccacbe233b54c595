/*
 * A library VideoView whose end-of-playback step is replaced by pause(); the buffer-listener
 * override only forwards to super.
 */
package com.lordavex.views;

import android.content.Context;

/**
 * Behaves like its superclass, except that onPlaybackEnded() runs pause().
 */
public class BufferedVideoView extends com.devbrackets.android.exomedia.ui.widget.VideoView {

    public BufferedVideoView(Context context){
        super(context);
    }

    @Override
    public void setOnBufferUpdateListener(com.devbrackets.android.exomedia.listener.OnBufferUpdateListener listener){
        super.setOnBufferUpdateListener(listener);
    }

    @Override
    protected void onPlaybackEnded(){
        // super.onPlaybackEnded() is not called, so the superclass end handling never runs.
        pause();
    }
}
