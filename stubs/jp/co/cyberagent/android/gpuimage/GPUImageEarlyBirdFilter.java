// Stand-in for GPUImage for Android 1.4: jp.co.cyberagent.android.gpuimage.GPUImageEarlyBirdFilter (not served); plain, like GPUImageFilter. The library has no such filter: the app's fork added it; the name is taken from ColorFilterHelper's filter id.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageEarlyBirdFilter extends GPUImageFilter {
}
