// Stand-in for GPUImage for Android 1.4: jp.co.cyberagent.android.gpuimage.GPUImageFalseColorFilter (not served); plain, like GPUImageFilter.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageFalseColorFilter extends GPUImageFilter {
}
