// Stand-in for Mp4Composer (com.daasuu.mp4compose): com.daasuu.mp4compose.filter.GlExposureFilter (not served); plain, like GlFilter.
package com.daasuu.mp4compose.filter;

public class GlExposureFilter extends GlFilter {
}
