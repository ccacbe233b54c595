// Stand-in for ExoPlayerFilter (com.daasuu.epf): com.daasuu.epf.filter.GlFilter (not served), the base of every filter. A plain
// filter: no GL program is built, frames pass unchanged.
package com.daasuu.epf.filter;

public class GlFilter {
}
