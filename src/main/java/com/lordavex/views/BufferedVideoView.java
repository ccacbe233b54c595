package com.lordavex.views;

import android.content.Context;

/**
 * Behaves like its superclass, except that h() runs e().
 */
public class BufferedVideoView extends com.devbrackets.android.exomedia.ui.widget.d {

    public BufferedVideoView(Context context){
        super(context);
    }

    @Override
    public void setOnBufferUpdateListener(com.devbrackets.android.exomedia.a.a_2 listener){
        super.setOnBufferUpdateListener(listener);
    }

    @Override
    protected void h(){
        e();
    }
}
