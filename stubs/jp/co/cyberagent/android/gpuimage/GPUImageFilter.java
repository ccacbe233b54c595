// Stand-in for GPUImage for Android 1.4 (jp.co.cyberagent.android.gpuimage): GPUImageFilter (not
// served), the base of every filter. A plain filter: it leaves the image as it is.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageFilter {
}
