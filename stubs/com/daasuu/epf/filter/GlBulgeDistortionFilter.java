// Stand-in for ExoPlayerFilter (com.daasuu.epf): com.daasuu.epf.filter.GlBulgeDistortionFilter (not served); plain, like GlFilter.
package com.daasuu.epf.filter;

public class GlBulgeDistortionFilter extends GlFilter {
}
