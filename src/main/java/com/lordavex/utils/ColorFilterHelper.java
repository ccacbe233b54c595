package com.lordavex.utils;

import android.support.annotation.IntRange;

import com.daasuu.epf.c.a_2;
import com.daasuu.epf.c.b_2;
import com.daasuu.epf.c.c_2;
import com.daasuu.epf.c.e;
import com.daasuu.epf.c.f;
import com.daasuu.epf.c.i;
import com.daasuu.epf.c.j;
import com.daasuu.epf.c.m;
import com.daasuu.epf.c.p;
import com.daasuu.epf.c.q;
import com.daasuu.mp4compose.b.n;
import com.daasuu.mp4compose.b.o;

import jp.co.cyberagent.android.gpuimage.d;
import jp.co.cyberagent.android.gpuimage.g;
import jp.co.cyberagent.android.gpuimage.h;
import jp.co.cyberagent.android.gpuimage.k;
import jp.co.cyberagent.android.gpuimage.l;
import jp.co.cyberagent.android.gpuimage.r;

/**
 * Maps a filter id to an object for one of three targets: preview (com.daasuu.epf), single frames
 * (GPUImage) or video composing (mp4compose). Each id has one class per library.
 */
public class ColorFilterHelper {

    /**
     * Ids run from 10000 to 10014 with 10001 unused. 0 is handled separately in createFilter.
     */
    public static final int VIDEO_FILTER_SEPIA = 10000;
    public static final int VIDEO_FILTER_VIGNETTE = 10002;
    public static final int VIDEO_FILTER_HAZE = 10003;
    public static final int VIDEO_FILTER_GRAY_SCALE = 10004;
    public static final int VIDEO_FILTER_BULGE_DISTORT = 10005;
    public static final int VIDEO_FILTER_EARLY_BIRD = 10006;
    public static final int VIDEO_FILTER_BRANNAN = 10007;
    public static final int VIDEO_FILTER_FALSE_COLOR = 10008;
    public static final int VIDEO_FILTER_STAREA = 10009;
    public static final int VIDEO_FILTER_EXPOSURE = 10010;
    public static final int VIDEO_FILTER_BLUE = 10011;
    public static final int VIDEO_FILTER_PURPLE = 10012;
    public static final int VIDEO_FILTER_CRT = 10013;
    public static final int VIDEO_FILTER_SHARP = 10014;

    public static int TARGET_CAMERA_PREVIEW = 0;
    public static int TARGET_CAMERA_FRAME = 1;
    public static int TARGET_CAMERA_VIDEO = 2;


    /**
     * Returns a new instance on each call, so callers must cast it to the chosen target library's
     * type. It returns null for an unknown filterId or a target outside 0..2.
     */
    public static Object createFilter(int filterId, @IntRange(from = 0, to = 2) int targetCameraTag) {
        switch (filterId) {
            // Id 0 is a case of its own, distinct from every VIDEO_FILTER_* constant.
            case 0: {
                if (targetCameraTag == TARGET_CAMERA_PREVIEW)
                    return new com.daasuu.epf.c.h();
                else if (targetCameraTag == TARGET_CAMERA_FRAME)
                    return new jp.co.cyberagent.android.gpuimage.j();
                else if (targetCameraTag == TARGET_CAMERA_VIDEO)
                    return new com.daasuu.mp4compose.b.h();
                // A target matching no branch breaks out to the final null.
                break;

            }
            // When adding an id, give it a branch for all three targets. A missing branch makes
            // that target get null.
            case VIDEO_FILTER_SEPIA: {
                if (targetCameraTag == TARGET_CAMERA_PREVIEW)
                    return new com.daasuu.epf.c.n();
                else if (targetCameraTag == TARGET_CAMERA_FRAME)
                    return new jp.co.cyberagent.android.gpuimage.o();
                else if (targetCameraTag == TARGET_CAMERA_VIDEO)
                    return new com.daasuu.mp4compose.b.l();
                break;

            }
            case VIDEO_FILTER_VIGNETTE: {
                if (targetCameraTag == TARGET_CAMERA_PREVIEW)
                    return new q();
                else if (targetCameraTag == TARGET_CAMERA_FRAME)
                    return new r();
                else if (targetCameraTag == TARGET_CAMERA_VIDEO)
                    return new o();
                break;

            }
            case VIDEO_FILTER_HAZE: {
                if (targetCameraTag == TARGET_CAMERA_PREVIEW)
                    return new j();
                else if (targetCameraTag == TARGET_CAMERA_FRAME)
                    return new l();
                else if (targetCameraTag == TARGET_CAMERA_VIDEO)
                    return new com.daasuu.mp4compose.b.j();
                break;

            }
            case VIDEO_FILTER_GRAY_SCALE: {
                if (targetCameraTag == TARGET_CAMERA_PREVIEW)
                    return new i();
                else if (targetCameraTag == TARGET_CAMERA_FRAME)
                    return new k();
                else if (targetCameraTag == TARGET_CAMERA_VIDEO)
                    return new com.daasuu.mp4compose.b.i();
                break;

            }
            case VIDEO_FILTER_BULGE_DISTORT: {
                if (targetCameraTag == TARGET_CAMERA_PREVIEW)
                    return new c_2();
                else if (targetCameraTag == TARGET_CAMERA_FRAME)
                    return new d();
                else if (targetCameraTag == TARGET_CAMERA_VIDEO)
                    return new com.daasuu.mp4compose.b.c_2();
                break;

            }
            case VIDEO_FILTER_EARLY_BIRD: {
                if (targetCameraTag == TARGET_CAMERA_PREVIEW)
                    return new e();
                else if (targetCameraTag == TARGET_CAMERA_FRAME)
                    return new g();
                else if (targetCameraTag == TARGET_CAMERA_VIDEO)
                    return new com.daasuu.mp4compose.b.e();
                break;

            }
            case VIDEO_FILTER_BRANNAN: {
                if (targetCameraTag == TARGET_CAMERA_PREVIEW)
                    return new b_2();
                else if (targetCameraTag == TARGET_CAMERA_FRAME)
                    return new jp.co.cyberagent.android.gpuimage.c_2();
                else if (targetCameraTag == TARGET_CAMERA_VIDEO)
                    return new com.daasuu.mp4compose.b.b_2();
                break;

            }
            case VIDEO_FILTER_FALSE_COLOR: {
                if (targetCameraTag == TARGET_CAMERA_PREVIEW)
                    return new com.daasuu.epf.c.g();
                else if (targetCameraTag == TARGET_CAMERA_FRAME)
                    return new jp.co.cyberagent.android.gpuimage.i();
                else if (targetCameraTag == TARGET_CAMERA_VIDEO)
                    return new com.daasuu.mp4compose.b.g();
                break;

            }
            case VIDEO_FILTER_STAREA: {
                if (targetCameraTag == TARGET_CAMERA_PREVIEW)
                    return new p();
                else if (targetCameraTag == TARGET_CAMERA_FRAME)
                    return new jp.co.cyberagent.android.gpuimage.q();
                else if (targetCameraTag == TARGET_CAMERA_VIDEO)
                    return new n();
                break;

            }
            case VIDEO_FILTER_EXPOSURE: {
                if (targetCameraTag == TARGET_CAMERA_PREVIEW)
                    return new f();
                else if (targetCameraTag == TARGET_CAMERA_FRAME)
                    return new h();
                else if (targetCameraTag == TARGET_CAMERA_VIDEO)
                    return new com.daasuu.mp4compose.b.f();
                break;

            }
            case VIDEO_FILTER_BLUE: {
                if (targetCameraTag == TARGET_CAMERA_PREVIEW)
                    return new a_2();
                else if (targetCameraTag == TARGET_CAMERA_FRAME)
                    return new jp.co.cyberagent.android.gpuimage.b_2();
                else if (targetCameraTag == TARGET_CAMERA_VIDEO)
                    return new com.daasuu.mp4compose.b.a_2();
                break;

            }
            case VIDEO_FILTER_PURPLE: {
                if (targetCameraTag == TARGET_CAMERA_PREVIEW)
                    return new m();
                else if (targetCameraTag == TARGET_CAMERA_FRAME)
                    return new jp.co.cyberagent.android.gpuimage.m();
                else if (targetCameraTag == TARGET_CAMERA_VIDEO)
                    return new com.daasuu.mp4compose.b.k();
                break;

            }
            case VIDEO_FILTER_CRT: {
                if (targetCameraTag == TARGET_CAMERA_PREVIEW)
                    return new com.daasuu.epf.c.d();
                else if (targetCameraTag == TARGET_CAMERA_FRAME)
                    return new jp.co.cyberagent.android.gpuimage.e();
                else if (targetCameraTag == TARGET_CAMERA_VIDEO)
                    return new com.daasuu.mp4compose.b.d();
                break;

            }
            // The only filter given a value after creation. All three targets get the same 4.0f,
            // so change them together.
            case VIDEO_FILTER_SHARP: {
                if (targetCameraTag == TARGET_CAMERA_PREVIEW) {
                    com.daasuu.epf.c.o sharpFilter = new com.daasuu.epf.c.o();
                    sharpFilter.a(4.0f);
                    return sharpFilter;
                } else if (targetCameraTag == TARGET_CAMERA_FRAME) {
                    jp.co.cyberagent.android.gpuimage.p sharpFilter = new jp.co.cyberagent.android.gpuimage.p();
                    sharpFilter.a(4.0f);
                    return sharpFilter;
                } else if (targetCameraTag == TARGET_CAMERA_VIDEO) {
                    com.daasuu.mp4compose.b.m sharpFilter = new com.daasuu.mp4compose.b.m();
                    sharpFilter.a(4.0f);
                    return sharpFilter;
                }
                break;
            }
            // Unknown ids, including 10001, return null.
            default:
                break;
        }

        return null;

    }

}
