// Stand-in for ExoPlayerFilter (com.daasuu.epf): com.daasuu.epf.filter.GlHazeFilter (not served); plain, like GlFilter.
package com.daasuu.epf.filter;

public class GlHazeFilter extends GlFilter {
}
