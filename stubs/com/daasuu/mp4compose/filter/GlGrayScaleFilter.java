// Stand-in for Mp4Composer (com.daasuu.mp4compose): com.daasuu.mp4compose.filter.GlGrayScaleFilter (not served); plain, like GlFilter.
package com.daasuu.mp4compose.filter;

public class GlGrayScaleFilter extends GlFilter {
}
