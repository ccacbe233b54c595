// Stand-in for the Volley fork (VolleyPlus) addition com.android.volley.misc.Utils: the platform
// level check NetworkImageView uses.
package com.android.volley.misc;

import android.os.Build;

public class Utils {
    public static boolean hasHoneycombMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }
}
