// Stand-in for ExoMedia 4.x (com.devbrackets.android.exomedia): listener.OnPreparedListener (not served).
package com.devbrackets.android.exomedia.listener;

public interface OnPreparedListener {
    void onPrepared();
}
