// Stand-in for Mp4Composer (com.daasuu.mp4compose): com.daasuu.mp4compose.filter.GlFalseColorFilter (not served); plain, like GlFilter. The library has no such filter: the app's fork added it; the name is taken from ColorFilterHelper's filter id.
package com.daasuu.mp4compose.filter;

public class GlFalseColorFilter extends GlFilter {
}
