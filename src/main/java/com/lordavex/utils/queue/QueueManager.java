/*
 * Keeps one thread pool per operation tag in a shared singleton. FFMPEG and FRAME are the only
 * tags that get a pool, and it is created on first getInstance or execute. Jobs are submitted with
 * execute, and cancel() stops a job by killing the FFmpeg process it holds, releasing its latch,
 * flagging it cancelled and taking it off the pending queue. notifyWhenFinished polls a pool's
 * activity until it is idle.
 */
package com.lordavex.utils.queue;

import com.lordavex.activities.SnapVideoRecorderActivity;
import com.lordavex.camera.StopMotionActivityWithCameraSwitch;
import com.lordavex.camera.VideoPreviewActivityWithCameraSwitch;
import com.lordavex.services.SavePostService;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class QueueManager {

    public static final String OPERATION_FFMPEG = "FFMPEG";
    public static final String OPERATION_FRAME = "FRAME";

    private static QueueManager ourInstance = new QueueManager();

    /**
     * Access to the map goes through the synchronized methods or the synchronized block in
     * shutdownExecutor.
     */
    private HashMap<String,ThreadPoolExecutor> executorHashMap;

    private final int MIN_POOL_SIZE = 1;

    private static final int MAX_POOL_SIZE = 50;



    /**
     * Tags other than the two constants get no pool, and getExecutor returns null for them.
     */
    public static QueueManager getInstance(String TAG) {

            if (ourInstance==null) ourInstance = new QueueManager();
            ourInstance.ensureExecutor(TAG);
            return ourInstance;
    }

    private synchronized void ensureExecutor(String TAG) {

        if (executorHashMap==null) executorHashMap = new HashMap<>();
        if (TAG.equals(OPERATION_FFMPEG) && !executorHashMap.containsKey(TAG))  {
            // With an unbounded LinkedBlockingQueue, ThreadPoolExecutor adds threads beyond the
            // core size only when the queue is full, which never happens. So each tag runs jobs
            // one at a time in submission order, and the keep-alive applies only to threads above
            // the core count.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(MIN_POOL_SIZE,MAX_POOL_SIZE,6000,TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
            executorHashMap.put(TAG, executor);
        }

        if (TAG.equals(OPERATION_FRAME) && !executorHashMap.containsKey(TAG))  {
            ThreadPoolExecutor executor = new ThreadPoolExecutor(MIN_POOL_SIZE,MAX_POOL_SIZE,6000,TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
            executorHashMap.put(TAG, executor);
        }
    }

    /**
     * The tag must already have a pool. It is removed from the map first, so a later execute
     * builds a fresh one. shutdown() still runs queued jobs, and this waits at most 2 seconds for
     * them.
     */
    public void shutdownExecutor(String TAG){
        ThreadPoolExecutor executor = getExecutor(TAG);
        synchronized (this) {
            executorHashMap.remove(TAG);
        }
        executor.shutdown();
        try {
            executor.awaitTermination(2,TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    public void execute(Runnable runnable, String TAG){

        ThreadPoolExecutor executor = getExecutor(TAG);

        // A missing or shut-down pool is rebuilt here; for a tag outside the two constants it
        // stays null.
        if (executor == null || executor.isShutdown()) {
            ensureExecutor(TAG);
            executor = getExecutor(TAG);
        }

        executor.execute(runnable);
    }



    public QueueManager() {
    }

    private synchronized ThreadPoolExecutor getExecutor(String TAG){
        return executorHashMap.get(TAG);
    }

    /**
     * A missing pool counts as busy. Only running jobs are counted, not queued ones.
     */
    private synchronized boolean isBusy(String TAG){
        ThreadPoolExecutor executor = executorHashMap.get(TAG);
        return executor == null || executor.getActiveCount() > 0;
    }

    /**
     * A null job is ignored. Known job types get killRunningProcesses() called on their held FFmpeg instance when it is
     * present, then finish(); any other type just gets finish().
     */
    public void cancel(AsyncRunnable asyncRunnable, String TAG) {

        if (asyncRunnable == null) return;

        if (asyncRunnable instanceof StopMotionActivityWithCameraSwitch.FlipRunnable) {
            StopMotionActivityWithCameraSwitch.FlipRunnable runnable = ((StopMotionActivityWithCameraSwitch.FlipRunnable) asyncRunnable);
            if (runnable.flipFFMPEG != null)
                runnable.flipFFMPEG.killRunningProcesses();
            runnable.finish();
        }

        else if (asyncRunnable instanceof StopMotionActivityWithCameraSwitch.MergeRunnable) {
            StopMotionActivityWithCameraSwitch.MergeRunnable runnable = ((StopMotionActivityWithCameraSwitch.MergeRunnable) asyncRunnable);
            if (runnable.mergeFFmpeg != null)
                runnable.mergeFFmpeg.killRunningProcesses();
            runnable.finish();
        }

        else if (asyncRunnable instanceof StopMotionActivityWithCameraSwitch.CompressRunnable) {
            StopMotionActivityWithCameraSwitch.CompressRunnable runnable = ((StopMotionActivityWithCameraSwitch.CompressRunnable) asyncRunnable);
            if (runnable.compressFFmpeg != null)
                runnable.compressFFmpeg.killRunningProcesses();
            runnable.finish();
        }
        else if (asyncRunnable instanceof VideoPreviewActivityWithCameraSwitch.CompressRunnable) {
            VideoPreviewActivityWithCameraSwitch.CompressRunnable runnable = ((VideoPreviewActivityWithCameraSwitch.CompressRunnable) asyncRunnable);
            if (runnable.compressFFmpeg != null)
                runnable.compressFFmpeg.killRunningProcesses();
            runnable.finish();
        }
        else if (asyncRunnable instanceof StopMotionActivityWithCameraSwitch.FlipAndChangeRateRunnable) {
            StopMotionActivityWithCameraSwitch.FlipAndChangeRateRunnable runnable = ((StopMotionActivityWithCameraSwitch.FlipAndChangeRateRunnable) asyncRunnable);
            if (runnable.flipFFMPEG != null)
                runnable.flipFFMPEG.killRunningProcesses();
            runnable.finish();
        }
        else if (asyncRunnable instanceof StopMotionActivityWithCameraSwitch.AddExternalSoundRunnable) {

            StopMotionActivityWithCameraSwitch.AddExternalSoundRunnable runnable = ((StopMotionActivityWithCameraSwitch.AddExternalSoundRunnable) asyncRunnable);
            if (runnable.rateFFMPEG != null)
                runnable.rateFFMPEG.killRunningProcesses();
            runnable.finish();
        }
        else if (asyncRunnable instanceof SavePostService.FfmpegCommandTask) {

            SavePostService.FfmpegCommandTask runnable = ((SavePostService.FfmpegCommandTask) asyncRunnable);
            if (runnable.ffmpeg != null)
                runnable.ffmpeg.killRunningProcesses();
            runnable.finish();
        }
        else if (asyncRunnable instanceof VideoPreviewActivityWithCameraSwitch.ChangeAudioPitchRunnable) {
            VideoPreviewActivityWithCameraSwitch.ChangeAudioPitchRunnable runnable = ((VideoPreviewActivityWithCameraSwitch.ChangeAudioPitchRunnable) asyncRunnable);
            if (runnable.changeAudioPitchRunnableFFmpeg != null)
                runnable.changeAudioPitchRunnableFFmpeg.killRunningProcesses();
            runnable.finish();
        }
        else if (asyncRunnable instanceof SnapVideoRecorderActivity.TransformSegmentTask) {
            SnapVideoRecorderActivity.TransformSegmentTask runnable = ((SnapVideoRecorderActivity.TransformSegmentTask) asyncRunnable);
            if (runnable.ffmpegInstance != null)
                runnable.ffmpegInstance.killRunningProcesses();
            runnable.finish();
        }
        else if (asyncRunnable instanceof SnapVideoRecorderActivity.FfmpegCommandTask) {
            SnapVideoRecorderActivity.FfmpegCommandTask runnable = ((SnapVideoRecorderActivity.FfmpegCommandTask) asyncRunnable);
            if (runnable.ffmpegInstance != null)
                runnable.ffmpegInstance.killRunningProcesses();
            runnable.finish();
        }

        else asyncRunnable.finish();
        // The flag is set only after finish() has already woken any waiters.
        asyncRunnable.isCancelled=true;
        // Both calls take the job off the pending queue if it has not started. A job that is
        // already running is not interrupted here; only its FFmpeg process is killed above. The
        // tag must have a pool.
        getExecutor(TAG).getQueue().remove(asyncRunnable);
        getExecutor(TAG).remove(asyncRunnable);
    }

    public boolean isActive(String TAG){
        return getExecutor(TAG).getActiveCount() != 0;
    }

    public interface JobListener {
        void onJobFinished();
    }

    /**
     * If the pool is idle, the listener runs at once on the caller's thread. Otherwise it runs on
     * a new background thread after polling every 100 ms.
     */
    public void notifyWhenFinished(final JobListener listener, final String TAG) {
        if(!isBusy(TAG)){
            listener.onJobFinished();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                while(isBusy(TAG)){
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                listener.onJobFinished();
            }
        }).start();
    }
}
