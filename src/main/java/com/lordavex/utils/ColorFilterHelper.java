/*
 * Turns a filter id and a target tag into a new filter object from one of three libraries. Target
 * 0 (preview) gets epf Gl filters, target 1 (frame) gets GPUImage filters, and target 2 (video)
 * gets mp4compose Gl filters. A given id picks the corresponding effect in each library. The
 * result is returned as Object, and the caller must cast it to the type its target expects.
 * Unknown ids and targets outside 0..2 give null.
 */
package com.lordavex.utils;

import android.support.annotation.IntRange;

import com.daasuu.epf.filter.GlBlueFilter;
import com.daasuu.epf.filter.GlBrannanFilter;
import com.daasuu.epf.filter.GlBulgeDistortionFilter;
import com.daasuu.epf.filter.GlEarlyBirdFilter;
import com.daasuu.epf.filter.GlExposureFilter;
import com.daasuu.epf.filter.GlGrayScaleFilter;
import com.daasuu.epf.filter.GlHazeFilter;
import com.daasuu.epf.filter.GlPurpleFilter;
import com.daasuu.epf.filter.GlStareaFilter;
import com.daasuu.epf.filter.GlVignetteFilter;

import jp.co.cyberagent.android.gpuimage.GPUImageBulgeDistortionFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageEarlyBirdFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHazeFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;

public class ColorFilterHelper {

    /**
     * Ids start at 10000, and 0 means no effect, giving each library's base filter class. No
     * constant uses 10001, so createFilter(10001, 0) falls to the default case and returns null.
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
     * Example: createFilter(VIDEO_FILTER_HAZE, TARGET_CAMERA_FRAME) returns a new
     * GPUImageHazeFilter. Each call allocates a new object, so callers never share a filter
     * instance through this method.
     */
    public static Object createFilter(int filterId, @IntRange(from = 0, to = 2) int targetCameraTag) {
        switch (filterId) {
            case 0: {
                if (targetCameraTag == TARGET_CAMERA_PREVIEW)
                    return new com.daasuu.epf.filter.GlFilter();
                else if (targetCameraTag == TARGET_CAMERA_FRAME)
                    return new jp.co.cyberagent.android.gpuimage.GPUImageFilter();
                else if (targetCameraTag == TARGET_CAMERA_VIDEO)
                    return new com.daasuu.mp4compose.filter.GlFilter();
                // Reached only when the target is outside 0..2; the break leads to the null return
                // at the end.
                break;

            }
            // Fully qualified names are needed where the epf and mp4compose classes share a simple
            // name, such as GlSepiaFilter in both packages.
            case VIDEO_FILTER_SEPIA: {
                if (targetCameraTag == TARGET_CAMERA_PREVIEW)
                    return new com.daasuu.epf.filter.GlSepiaFilter();
                else if (targetCameraTag == TARGET_CAMERA_FRAME)
                    return new jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter();
                else if (targetCameraTag == TARGET_CAMERA_VIDEO)
                    return new com.daasuu.mp4compose.filter.GlSepiaFilter();
                break;

            }
            // The imported simple names resolve to epf for preview and to GPUImage for frames; the
            // mp4compose class must be spelled out because its simple name clashes.
            case VIDEO_FILTER_VIGNETTE: {
                if (targetCameraTag == TARGET_CAMERA_PREVIEW)
                    return new GlVignetteFilter();
                else if (targetCameraTag == TARGET_CAMERA_FRAME)
                    return new GPUImageVignetteFilter();
                else if (targetCameraTag == TARGET_CAMERA_VIDEO)
                    return new com.daasuu.mp4compose.filter.GlVignetteFilter();
                break;

            }
            case VIDEO_FILTER_HAZE: {
                if (targetCameraTag == TARGET_CAMERA_PREVIEW)
                    return new GlHazeFilter();
                else if (targetCameraTag == TARGET_CAMERA_FRAME)
                    return new GPUImageHazeFilter();
                else if (targetCameraTag == TARGET_CAMERA_VIDEO)
                    return new com.daasuu.mp4compose.filter.GlHazeFilter();
                break;

            }
            case VIDEO_FILTER_GRAY_SCALE: {
                if (targetCameraTag == TARGET_CAMERA_PREVIEW)
                    return new GlGrayScaleFilter();
                else if (targetCameraTag == TARGET_CAMERA_FRAME)
                    return new GPUImageGrayscaleFilter();
                else if (targetCameraTag == TARGET_CAMERA_VIDEO)
                    return new com.daasuu.mp4compose.filter.GlGrayScaleFilter();
                break;

            }
            // No center or radius is set, so each library's own default distortion applies, and
            // results can differ between targets.
            case VIDEO_FILTER_BULGE_DISTORT: {
                if (targetCameraTag == TARGET_CAMERA_PREVIEW)
                    return new GlBulgeDistortionFilter();
                else if (targetCameraTag == TARGET_CAMERA_FRAME)
                    return new GPUImageBulgeDistortionFilter();
                else if (targetCameraTag == TARGET_CAMERA_VIDEO)
                    return new com.daasuu.mp4compose.filter.GlBulgeDistortionFilter();
                break;

            }
            case VIDEO_FILTER_EARLY_BIRD: {
                if (targetCameraTag == TARGET_CAMERA_PREVIEW)
                    return new GlEarlyBirdFilter();
                else if (targetCameraTag == TARGET_CAMERA_FRAME)
                    return new GPUImageEarlyBirdFilter();
                else if (targetCameraTag == TARGET_CAMERA_VIDEO)
                    return new com.daasuu.mp4compose.filter.GlEarlyBirdFilter();
                break;

            }
            // Only the epf Brannan filter is imported; the GPUImage and mp4compose ones are
            // written in full.
            case VIDEO_FILTER_BRANNAN: {
                if (targetCameraTag == TARGET_CAMERA_PREVIEW)
                    return new GlBrannanFilter();
                else if (targetCameraTag == TARGET_CAMERA_FRAME)
                    return new jp.co.cyberagent.android.gpuimage.GPUImageBrannanFilter();
                else if (targetCameraTag == TARGET_CAMERA_VIDEO)
                    return new com.daasuu.mp4compose.filter.GlBrannanFilter();
                break;

            }
            case VIDEO_FILTER_FALSE_COLOR: {
                if (targetCameraTag == TARGET_CAMERA_PREVIEW)
                    return new com.daasuu.epf.filter.GlFalseColorFilter();
                else if (targetCameraTag == TARGET_CAMERA_FRAME)
                    return new jp.co.cyberagent.android.gpuimage.GPUImageFalseColorFilter();
                else if (targetCameraTag == TARGET_CAMERA_VIDEO)
                    return new com.daasuu.mp4compose.filter.GlFalseColorFilter();
                break;

            }
            case VIDEO_FILTER_STAREA: {
                if (targetCameraTag == TARGET_CAMERA_PREVIEW)
                    return new GlStareaFilter();
                else if (targetCameraTag == TARGET_CAMERA_FRAME)
                    return new jp.co.cyberagent.android.gpuimage.GPUImageStareaFilter();
                else if (targetCameraTag == TARGET_CAMERA_VIDEO)
                    return new com.daasuu.mp4compose.filter.GlStareaFilter();
                break;

            }
            // Exposure is left at each library's default level; nothing is set after construction.
            case VIDEO_FILTER_EXPOSURE: {
                if (targetCameraTag == TARGET_CAMERA_PREVIEW)
                    return new GlExposureFilter();
                else if (targetCameraTag == TARGET_CAMERA_FRAME)
                    return new GPUImageExposureFilter();
                else if (targetCameraTag == TARGET_CAMERA_VIDEO)
                    return new com.daasuu.mp4compose.filter.GlExposureFilter();
                break;

            }
            case VIDEO_FILTER_BLUE: {
                if (targetCameraTag == TARGET_CAMERA_PREVIEW)
                    return new GlBlueFilter();
                else if (targetCameraTag == TARGET_CAMERA_FRAME)
                    return new jp.co.cyberagent.android.gpuimage.GPUImageBlueFilter();
                else if (targetCameraTag == TARGET_CAMERA_VIDEO)
                    return new com.daasuu.mp4compose.filter.GlBlueFilter();
                break;

            }
            case VIDEO_FILTER_PURPLE: {
                if (targetCameraTag == TARGET_CAMERA_PREVIEW)
                    return new GlPurpleFilter();
                else if (targetCameraTag == TARGET_CAMERA_FRAME)
                    return new jp.co.cyberagent.android.gpuimage.GPUImagePurpleFilter();
                else if (targetCameraTag == TARGET_CAMERA_VIDEO)
                    return new com.daasuu.mp4compose.filter.GlPurpleFilter();
                break;

            }
            case VIDEO_FILTER_CRT: {
                if (targetCameraTag == TARGET_CAMERA_PREVIEW)
                    return new com.daasuu.epf.filter.GlCrtFilter();
                else if (targetCameraTag == TARGET_CAMERA_FRAME)
                    return new jp.co.cyberagent.android.gpuimage.GPUImageCrtFilter();
                else if (targetCameraTag == TARGET_CAMERA_VIDEO)
                    return new com.daasuu.mp4compose.filter.GlCrtFilter();
                break;

            }
            // The only case that configures its filter after creation. A sharpness of 4.0 is set
            // on all three targets so that preview, frames and video get the same strength.
            case VIDEO_FILTER_SHARP: {
                if (targetCameraTag == TARGET_CAMERA_PREVIEW) {
                    com.daasuu.epf.filter.GlSharpenFilter sharpFilter = new com.daasuu.epf.filter.GlSharpenFilter();
                    sharpFilter.setSharpness(4.0f);
                    return sharpFilter;
                } else if (targetCameraTag == TARGET_CAMERA_FRAME) {
                    jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter sharpFilter = new jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter();
                    sharpFilter.setSharpness(4.0f);
                    return sharpFilter;
                } else if (targetCameraTag == TARGET_CAMERA_VIDEO) {
                    com.daasuu.mp4compose.filter.GlSharpenFilter sharpFilter = new com.daasuu.mp4compose.filter.GlSharpenFilter();
                    sharpFilter.setSharpness(4.0f);
                    return sharpFilter;
                }
                break;
            }
            // Any id not listed above, including 10001, ends up here.
            default:
                break;
        }

        // Reached for unlisted ids and for listed ids with a target outside 0..2; callers must
        // handle null.
        return null;

    }

}
