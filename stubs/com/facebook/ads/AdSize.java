// Stand-in for Facebook Audience Network 4.x: com.facebook.ads.AdSize (not served).
package com.facebook.ads;

public enum AdSize {
    BANNER_HEIGHT_50
}
