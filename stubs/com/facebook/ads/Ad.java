// Stand-in for Facebook Audience Network 4.x: com.facebook.ads.Ad (not served). No ad is ever loaded.
package com.facebook.ads;

public interface Ad {
}
