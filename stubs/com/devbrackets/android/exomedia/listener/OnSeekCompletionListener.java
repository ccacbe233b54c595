// Stand-in for ExoMedia 4.x (com.devbrackets.android.exomedia): listener.OnSeekCompletionListener (not served).
package com.devbrackets.android.exomedia.listener;

public interface OnSeekCompletionListener {
    void onSeekComplete();
}
