/*
 * Builds thumbnail frames for a list of recorded clips on the FRAME queue, keeping one record per
 * session id. getInstance stores the application context and makes sure a record exists for the
 * id. createFrames swaps in a record holding the clips, then queues a CreateFrameRunnable that
 * registers itself on that record so cancelFrameRunnable can find it. The job spreads a fixed
 * total of frames over the clips by duration, saves each frame as a PNG, keeps a scaled copy, and
 * calls finish() when done. Callers read results through getSession.
 */
package com.lordavex.utils.queue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;

import com.crashlytics.android.Crashlytics;
import com.lordavex.RecordingModel;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.SentryHelper;
import com.lordavex.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FrameManager {

    private static final float THUMBNAIL_ASPECT_RATIO = 1.4883721f;
    /**
     * Target number of frames over all clips together; a single clip is capped at this count.
     */
    private static final int THUMBNAIL_COUNT = 15;
    private static final int THUMBNAIL_WIDTH = 640;
    private static final int THUMBNAIL_HEIGHT = 430;
    private static final float SCALE_FACTOR = 1.0f;


    private static FrameManager ourInstance = new FrameManager();
    public HashMap<String, FrameSessionData> frameSessions;
    private Context context;


    /**
     * Stores the application context rather than the one passed in, so the long-lived singleton
     * keeps no reference to a shorter-lived component.
     */
    public static FrameManager getInstance(String sessionId, Context context ) {
        if (ourInstance==null) ourInstance = new FrameManager();
        ourInstance.context = context.getApplicationContext();
        ourInstance.ensureSession(sessionId);
        return ourInstance;
    }

    private FrameManager() {
    }

    /**
     * An existing record is left as it is; a new one starts with empty lists and null sessionId
     * and clips.
     */
    private void ensureSession(String sessionId) {

        if (frameSessions==null) frameSessions = new HashMap<>();

        if (!frameSessions.containsKey(sessionId)) {
            frameSessions.put(sessionId, new FrameSessionData());
        }

}


    // Cancels the session's frame runnable and drops the session
    public void cancelFrameRunnable(String frameSessionId){

        // The id must name a current record, because getSession returns null for an unknown id. A
        // null frameRunnable is ignored by cancel().
        FrameSessionData sessionData = getSession(frameSessionId);

        AsyncRunnable frameRunnable = sessionData.frameRunnable;
        QueueManager.getInstance(QueueManager.OPERATION_FRAME).cancel(frameRunnable, QueueManager.OPERATION_FRAME);

        removeSession(frameSessionId);
    }

    public void createFrames(List<RecordingModel> list, String frameSessionId) {
        // Replaces any record for this id, including the empty one made by ensureSession. It must
        // be in the map before the runnable is built, because the runnable's constructor looks the
        // record up by id.
        FrameSessionData sessionData = new FrameSessionData();
        sessionData.sessionId = frameSessionId;
        sessionData.recordingModel = list;

        frameSessions.put(frameSessionId, sessionData);

        CreateFrameRunnable runnable = new CreateFrameRunnable(frameSessionId, sessionData);
        QueueManager.getInstance(QueueManager.OPERATION_FRAME).execute(runnable, QueueManager.OPERATION_FRAME);

    }

    private String saveFrame(Bitmap bitmap, String sessionId, Context context) {

        String folderPath = Utils.getInstance().createVideoFolder(context, sessionId);
        // Each frame gets a random six-letter name inside the session's video folder.
        String filePath = Utils.randomLetters(6) + ".png";
        String imagePath = folderPath + "/" + filePath;
        return Utils.saveBitmapAsPng(bitmap, imagePath);

    }

    public  FrameSessionData getSession(String sessionId){

        return frameSessions.get(sessionId);
    }

    public FrameSessionData removeSession(String frameSessionId) {

        return frameSessions.remove(frameSessionId);
    }

    /**
     * Each kept frame appends a saved path and then a scaled bitmap, so in the normal case the
     * same index in both lists refers to the same frame.
     */
    public  class FrameSessionData{
        public String sessionId;
        public List<RecordingModel> recordingModel;
        public List<String> framePaths = new ArrayList<>();
        public List<Bitmap> compressedFrames = new ArrayList<>();
        public AsyncRunnable frameRunnable;
    }

    private class CreateFrameRunnable extends AsyncRunnable{
        FrameSessionData data;

        public CreateFrameRunnable(String sessionId, FrameSessionData sessionData) {
            // The session id serves as the job's TAG.
            super(sessionId);
            data = sessionData;

            // The record found here is the one createFrames just stored, which is the same object
            // as data.
            FrameSessionData sessionData1 = getSession(data.sessionId);
            sessionData1.frameRunnable = this;
        }

        @Override
        public void run() {
            super.run();
            LogManager.getInstance().logDebug("CREATE FRAME", "CREATE FRAME STARTED");

            List<RecordingModel> recordingModel = data.recordingModel;

            float totalDurationSeconds = 0;
            // Sums model.duration / 1000 over all models. Each model's share of the frames is
            // proportional to its part of this total.
            for (RecordingModel model : recordingModel) {
                totalDurationSeconds += model.duration / 1000.0f;
            }

            for (RecordingModel model : recordingModel) {
                File file = new File(model.filePath);
                FileInputStream inputStream = null;
                MediaMetadataRetriever mmRetriever = null;
                try {
                    inputStream = new FileInputStream(file);

                    mmRetriever = new MediaMetadataRetriever();
                    mmRetriever.setDataSource(inputStream.getFD());

                    float modelDurationSeconds = model.duration / 1000.0f;
                    // Frames are shared by duration. Clips of 2000 ms and 4000 ms give a total of
                    // 6.0 s, so 15/6*2 = 5 and 15/6*4 = 10. Truncation can lose frames: 7000 ms
                    // and 3000 ms give 10 and 4. If the total is 0, 15/0 gives infinity, times 0
                    // gives NaN, and the int cast yields 0 frames.
                    int frameCount = (int) ((THUMBNAIL_COUNT / totalDurationSeconds) * modelDurationSeconds);
                    if (frameCount > THUMBNAIL_COUNT) frameCount = THUMBNAIL_COUNT;

                    for (int i = 0; i < frameCount; i++) {
                        // The spacing is in seconds: a 2 s clip with 5 frames gives 0.4, so the
                        // frames are requested at 0, 400000, 800000, 1200000 and 1600000
                        // microseconds.
                        double percentage = (double) (modelDurationSeconds / frameCount);
                        // Frame i of the clip, in microseconds.
                        final long nth = (long) (percentage * i * 1000000);

                        // OPTION_CLOSEST_SYNC returns the nearest sync frame, so nearby times can
                        // yield the same image. A null result is skipped, so a clip may give fewer
                        // than frameCount frames.
                        Bitmap b = mmRetriever.getFrameAtTime(nth, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

                        if (b == null) continue;

                        Bitmap scaledBitmap = null;
                        // Frames with orientation 1 are mirrored horizontally. The mirrored copy
                        // is saved and scaled, and the source bitmap is recycled only after the
                        // copy exists.
                        if (model.orientation == 1) {
                            Matrix matrix = new Matrix();
                            matrix.preScale(-1f, 1f);
                            Bitmap flippedBitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                            data.framePaths.add(saveFrame(flippedBitmap,data.sessionId,context));
                            b.recycle();
                            scaledBitmap = Utils.scaleBitmap(flippedBitmap, 300, true);
                            data.compressedFrames.add(scaledBitmap);
                        } else {
                            data.framePaths.add(saveFrame(b,data.sessionId,context));
                            scaledBitmap = Utils.scaleBitmap(b, 300, true);
                            data.compressedFrames.add(scaledBitmap);
                        }
                        LogManager.getInstance().logDebug("FRAMES", "FRAME NO :" + (data.framePaths.size()-1));
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    SentryHelper.getInstance().report(context,SentryHelper.LogType.TYPE_WARNING, "IO_EXCEPTION", e, "FRAME MANAGER", null);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    SentryHelper.getInstance().report(context, SentryHelper.LogType.TYPE_WARNING, "RUNTIME_EXCEPTION", e, "FRAME MANAGER", null);
                } finally {
                    // Cleanup errors are swallowed so they cannot replace an exception already
                    // being handled.
                    if (mmRetriever != null) {
                        try {
                            mmRetriever.release();
                        } catch (Exception ignored) {
                        }
                    }
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                }

            }

            // No frames at all counts as failure: it is reported once and marked through
            // isCancelled, which readers of the record can check.
            if (data.framePaths.size() == 0 && !data.frameRunnable.isCancelled){
                SentryHelper.getInstance().report( context, SentryHelper.LogType.TYPE_FRAME,
                        "CREATE FRAME FAILED - totalDuration:"+totalDurationSeconds,null, "FRAME MANAGER", null);
                data.frameRunnable.isCancelled = true;
            }


            // Releases any thread blocked in await(), whether frames were made or not.
            finish();
        }
    }
}
