// Stand-in for GPUImage for Android 1.4: jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter (not served); plain, like GPUImageFilter.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageSharpenFilter extends GPUImageFilter {
    private float sharpness;

    public void setSharpness(float sharpness) {
        this.sharpness = sharpness;
    }
}
