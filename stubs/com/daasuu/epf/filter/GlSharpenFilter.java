// Stand-in for ExoPlayerFilter (com.daasuu.epf): com.daasuu.epf.filter.GlSharpenFilter (not served); plain, like GlFilter.
package com.daasuu.epf.filter;

public class GlSharpenFilter extends GlFilter {
    private float sharpness;

    public void setSharpness(float sharpness) {
        this.sharpness = sharpness;
    }
}
