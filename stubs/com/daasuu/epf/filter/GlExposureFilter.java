// Stand-in for ExoPlayerFilter (com.daasuu.epf): com.daasuu.epf.filter.GlExposureFilter (not served); plain, like GlFilter.
package com.daasuu.epf.filter;

public class GlExposureFilter extends GlFilter {
}
