// Stand-in for ExoPlayerFilter (com.daasuu.epf): com.daasuu.epf.filter.GlGrayScaleFilter (not served); plain, like GlFilter.
package com.daasuu.epf.filter;

public class GlGrayScaleFilter extends GlFilter {
}
