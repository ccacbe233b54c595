// Stand-in for Mp4Composer (com.daasuu.mp4compose): com.daasuu.mp4compose.filter.GlFilter (not served), the base of every filter. A plain
// filter: no GL program is built, frames pass unchanged.
package com.daasuu.mp4compose.filter;

public class GlFilter {
}
