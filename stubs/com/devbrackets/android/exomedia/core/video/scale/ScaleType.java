// Stand-in for ExoMedia 4.x (com.devbrackets.android.exomedia): core.video.scale.ScaleType (not served).
package com.devbrackets.android.exomedia.core.video.scale;

public enum ScaleType {
    CENTER_CROP
}
