// Stand-in for Mp4Composer (com.daasuu.mp4compose): com.daasuu.mp4compose.filter.GlSharpenFilter (not served); plain, like GlFilter.
package com.daasuu.mp4compose.filter;

public class GlSharpenFilter extends GlFilter {
    private float sharpness;

    public void setSharpness(float sharpness) {
        this.sharpness = sharpness;
    }
}
