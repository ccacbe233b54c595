// Stand-in for Facebook Audience Network 4.x: com.facebook.ads.VideoStartReason (not served).
package com.facebook.ads;

public enum VideoStartReason {
    AUTO_STARTED
}
