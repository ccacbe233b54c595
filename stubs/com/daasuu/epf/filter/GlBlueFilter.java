// Stand-in for ExoPlayerFilter (com.daasuu.epf): com.daasuu.epf.filter.GlBlueFilter (not served); plain, like GlFilter. The library has no such filter: the app's fork added it; the name is taken from ColorFilterHelper's filter id.
package com.daasuu.epf.filter;

public class GlBlueFilter extends GlFilter {
}
