// Stand-in for ExoPlayerFilter (com.daasuu.epf): com.daasuu.epf.filter.GlVignetteFilter (not served); plain, like GlFilter.
package com.daasuu.epf.filter;

public class GlVignetteFilter extends GlFilter {
}
