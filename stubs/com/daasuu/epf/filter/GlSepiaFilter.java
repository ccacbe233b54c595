// Stand-in for ExoPlayerFilter (com.daasuu.epf): com.daasuu.epf.filter.GlSepiaFilter (not served); plain, like GlFilter.
package com.daasuu.epf.filter;

public class GlSepiaFilter extends GlFilter {
}
