// Stand-in for ExoMedia 4.x (com.devbrackets.android.exomedia): listener.OnBufferUpdateListener (not served).
package com.devbrackets.android.exomedia.listener;

public interface OnBufferUpdateListener {
    void onBufferingUpdate(int percent);
}
