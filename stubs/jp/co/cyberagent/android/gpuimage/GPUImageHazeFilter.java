// Stand-in for GPUImage for Android 1.4: jp.co.cyberagent.android.gpuimage.GPUImageHazeFilter (not served); plain, like GPUImageFilter.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageHazeFilter extends GPUImageFilter {
}
