/*
 * Saves a recorded clip as a watermarked video in the ScorpVideos folder on external storage.
 * onHandleIntent reads the options from the intent and renders the watermark view to share.png. It
 * then either queues the ffmpeg job at once, or first runs an Mp4Composer color filter that writes
 * filtered.mp4 and queues ffmpeg from its completion callback. The heavy work runs on the "FFMPEG"
 * QueueManager queue: the ffmpeg task, then a follow-up task that reads cancelled, ffmpegFailed
 * and broadcastSessionId to choose between the success path and the abort path. Listeners learn
 * the outcome from local "scorp_video_save" broadcasts whose "state" extra is 1 on start, 4 on
 * success and 5 on abort.
 */
package com.lordavex.services;

import android.app.Activity;
import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.daasuu.mp4compose.composer.Mp4Composer;
import com.daasuu.mp4compose.filter.GlFilter;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.lordavex.R;
import com.lordavex.ScorpApplication;
import com.lordavex.utils.ColorFilterHelper;
import com.lordavex.utils.Scorp;
import com.lordavex.utils.Utils;
import com.lordavex.utils.queue.AsyncRunnable;
import com.lordavex.utils.queue.QueueManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * An IntentService handles intents one at a time on its worker thread, but onHandleIntent here
 * only queues work, so the save carries on in the FFMPEG queue after it returns.
 */
public class SavePostService extends IntentService {

    /**
     * Session of the current save, read from the "session_id" extra; it names the per-session
     * folder and is passed with the error broadcast on ffmpeg failure.
     */
    private String sessionId;
    /**
     * Session ID carried by the latest error event; the follow-up task aborts when it equals
     * sessionId, and null means no error event has arrived.
     */
    private String broadcastSessionId;
    /**
     * Final timestamped video, set by runFfmpegCommand; the cancel receiver deletes it, and the
     * notification and media entry point at it.
     */
    private File outputFile;
    /**
     * When true the watermark is drawn without a username.
     */
    private Boolean isAnon = false;
    /**
     * Zero skips the Mp4Composer pass; any other value is passed to
     * ColorFilterHelper.createFilter.
     */
    private int colorFilterOption = 0;
    /**
     * Zero leaves the audio unchanged; 1 multiplies the sample rate by 1.6 and any other value by
     * 0.625.
     */
    private int audioPitchOption = 0;
    /**
     * Overwritten by the "audioSampleRate" extra, and Bundle.getInt gives 0 when that extra is
     * missing.
     */
    private int audioSampleRate = 44100;
    /**
     * Set only by the cancel receiver; read when the color filter completes and by the follow-up
     * task.
     */
    private boolean cancelled = false;
    /**
     * Set from the ffmpeg failure callback, so the follow-up task aborts even when no matching
     * error event arrived.
     */
    private boolean ffmpegFailed = false;

    /**
     * This field is static, so it holds the task from the latest runFfmpegCommand call. The cancel
     * receiver cancels that task.
     */
    private static FfmpegCommandTask saveTask;

    public SavePostService() {
        super("SavePostService");
    }

    /**
     * Only stores the session ID of each AsyncRunnable error event; the follow-up task compares it
     * later.
     */
    private BroadcastReceiver errorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("receiver", "Got tag: " + intent.getStringExtra("TAG"));
            broadcastSessionId = intent.getStringExtra("sessionID");
        }
    };

    /**
     * Handles "save_video_cancel" by removing saveTask from the queue and deleting any partly
     * written output; setting cancelled makes the color-filter completion and the follow-up task
     * take the abort path.
     */
    private BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            cancelled = true;
            Scorp.getInstance().isSavingVideo = false;
            QueueManager.getInstance("FFMPEG").cancel(saveTask, "FFMPEG");
            if (outputFile != null && outputFile.exists())
                outputFile.delete();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Both receivers are registered in onCreate, before any intent is handled; each success or
        // abort path unregisters both.
        LocalBroadcastManager.getInstance(this).registerReceiver(errorReceiver,
                new IntentFilter(AsyncRunnable.ERROR_EVENT_NAME));
        LocalBroadcastManager.getInstance(this).registerReceiver(cancelReceiver,
                new IntentFilter("save_video_cancel"));
    }

    /**
     * Reads the options, draws the watermark and starts the save, returning as soon as the work is
     * queued.
     */
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        try {
            // A failure reading "is_anon" leaves isAnon at its previous value.
            isAnon = intent.getExtras().getBoolean("is_anon");
        } catch (Exception e) {

        }

        this.sessionId = intent.getExtras().getString("session_id");

        // Cleared again by sendSuccessBroadcast, abortSave, broadcastAbortState and the cancel
        // receiver.
        Scorp.getInstance().isSavingVideo = true;

        int previewWidth = intent.getExtras().getInt("previewWidth");
        int previewHeight = intent.getExtras().getInt("previewHeight");
        colorFilterOption = intent.getExtras().getInt("colorFilter");
        audioPitchOption = intent.getExtras().getInt("audioPitchOption");
        audioSampleRate = intent.getExtras().getInt("audioSampleRate");

        // share.png has to exist before ffmpeg runs, because the command reads it as its second
        // input.
        drawWatermarkImage(previewWidth, previewHeight);

        // runFfmpegCommand writes its output straight into this folder, so it must exist first.
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ScorpVideos");
        if (!folder.exists()) {
            folder.mkdir();
        }

        // This is the recorded clip used as input, not the saved result.
        final String outputPath = Utils.getInstance().createVideoFolder(this, sessionId) + "/output.mp4";

        if (colorFilterOption == 0) {
            runFfmpegCommand(outputPath);
        } else {
            final String outputPathFiltered = Utils.getInstance().createVideoFolder(getApplicationContext(), sessionId) + "/filtered.mp4";
            // This is queued on the "FFMPEG" queue. The ffmpeg task that reads filtered.mp4 is
            // queued only once the composer completes. The composer callbacks that end the run
            // call finish(), which pairs with the await() below.
            QueueManager.getInstance("FFMPEG").execute(new AsyncRunnable("FFMPEG") {

                @Override
                public void run() {
                    // The helper's result is cast to GlFilter; when it is null no composer runs.
                    GlFilter gpuFilter = (GlFilter) ColorFilterHelper.createFilter(colorFilterOption, ColorFilterHelper.TARGET_CAMERA_VIDEO);

                    if (gpuFilter != null) {

                        // Reads output.mp4 and writes filtered.mp4 with the filter applied,
                        // reporting back through the listener.
                        new Mp4Composer(outputPath, outputPathFiltered)
                                .filter(gpuFilter)
                                .listener(new Mp4Composer.Listener() {
                                    @Override
                                    public void onProgress(double v) {
                                        Log.d("Mp4Composer", "onProgress = " + v);
                                    }

                                    @Override
                                    public void onCompleted() {
                                        Log.d("Mp4Composer", "onCompleted()");
                                        // A cancel that arrives during filtering stops the save
                                        // here, before any ffmpeg task is queued.
                                        if (cancelled) {
                                            abortSave();
                                        } else {
                                            runFfmpegCommand(outputPathFiltered);
                                        }
                                        finish();
                                    }

                                    @Override
                                    public void onFailed(Exception e) {
                                        // The failure path logs the error, sends state 5,
                                        // unregisters both receivers and shows a toast on the
                                        // current activity.
                                        Crashlytics.logException(e);
                                        try {
                                            try {
                                                Thread.sleep(200);
                                            } catch (InterruptedException ex) {
                                                ex.printStackTrace();
                                            }
                                            abortSave();
                                            LocalBroadcastManager.getInstance(SavePostService.this).unregisterReceiver(errorReceiver);
                                            LocalBroadcastManager.getInstance(SavePostService.this).unregisterReceiver(cancelReceiver);
                                            ScorpApplication application = ScorpApplication.getInstance();
                                            Activity activity = null;
                                            if (application != null) {
                                                activity = application.getCurrentActivity();
                                            }

                                            // The toast needs a current activity and must be shown
                                            // on its UI thread, hence runOnUiThread.
                                            if (ScorpApplication.getInstance() != null && activity != null) {
                                                final Activity activity1 = activity;
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(activity1, application.getString(R.string.video_filter_failed), Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }
                                        } catch (Exception ex) {

                                        }
                                        Log.e("Mp4Composer", "onFailed()", e);
                                        // Releases the await below so the queue can move on.
                                        finish();
                                    }
                                })
                                .start();

                    }
                    // Holds this queue thread until a composer callback calls finish, so the next
                    // queued work waits for filtering.
                    await();
                }
            }, "FFMPEG");

        }



    }

    /**
     * Builds the ffmpeg command for one input file, removes any file with the chosen output name,
     * then queues the ffmpeg task followed by the outcome check.
     */
    private void runFfmpegCommand(String path) {

        final String filePath = path;

        Calendar cal = Calendar.getInstance();

        // Output names follow this pattern at one-second resolution, so two saves in the same
        // second share a name and the older file is deleted below.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss", Locale.getDefault());

        String date = sdf.format(cal.getTime());

        String filename = "/" + date + ".mp4";

        String pngImagePath = Utils.getInstance().getVideosDirectory(this) + "/share.png";

        // overlay puts share.png in the bottom-right corner 5 px from each edge; scale sets the
        // height to 1024 keeping the aspect ratio; pad makes an ih-by-ih square with the frame
        // centered horizontally on white. A 576x1024 frame becomes 1024x1024 with 224 px of white
        // on each side.
        String command = "-i __input__ -i " + pngImagePath + " -filter_complex overlay=W-w-5:H-h-5,scale=-1:1024,pad=ih:ih:(ih/2)-(iw/2):0:color=white" +
                " " + "__sound_command__ -threads 5 -preset ultrafast -strict -2 __output__";

        String outputPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ScorpVideos" + filename;

        outputFile = new File(outputPath);

        if (outputFile.exists()) {
            outputFile.delete();
        }

        // The command is later split on single spaces, so each path stays one argument only while
        // it holds no space.
        command = command.replace("__input__", "" + filePath);
        command = command.replace("__output__", outputPath);

        if (audioPitchOption == 0) {
            // Removing the placeholder together with its trailing space keeps a double space out
            // of the command, which the split would turn into an empty argument.
            command = command.replace("__sound_command__ ", "");
        } else {
            // Pitch is shifted by resampling; atempo restores the original speed
            boolean isSlow = audioPitchOption == 1;
            // With option 1 at 44100 Hz this becomes "-filter:a asetrate=44100*1.6,atempo=0.625
            // -y"; 1.6 times 0.625 is 1, so the two factors cancel in duration. "-y" lets ffmpeg
            // overwrite the output.
            String audioEffect = "-filter:a asetrate=__audioSampleRate__*" + (isSlow ? 1.6 : 0.625) + ",atempo=" + (isSlow ? 0.625 : 1.6) + " -y";
            command = command.replace("__sound_command__", audioEffect);
            command = command.replace("__audioSampleRate__", audioSampleRate + "");
        }

        command = command.trim();

        Log.d("SAVE", "COMMAND :" + command);

        // Stored in the static field so the cancel receiver can remove it from the queue.
        saveTask = new FfmpegCommandTask("SAVE", command);

        QueueManager.getInstance("FFMPEG").execute(saveTask, "FFMPEG");

        // Queued right behind the ffmpeg task, whose await holds the queue until ffmpeg's onFinish
        // calls finish.
        QueueManager.getInstance("FFMPEG").execute(new AsyncRunnable("FFMPEG") {

            @Override
            public void run() {
                // Aborts when an error event for this session arrived, the user cancelled, or
                // ffmpeg reported failure; anything else counts as success.
                if ((broadcastSessionId != null && sessionId.equals(broadcastSessionId)) || cancelled || ffmpegFailed) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    abortSave();
                    LocalBroadcastManager.getInstance(SavePostService.this).unregisterReceiver(errorReceiver);
                    LocalBroadcastManager.getInstance(SavePostService.this).unregisterReceiver(cancelReceiver);
                    ScorpApplication application = ScorpApplication.getInstance();
                    Activity activity = null;
                    if (application != null) {
                        activity = application.getCurrentActivity();
                    }

                    // A user cancel gets no failure toast.
                    if (ScorpApplication.getInstance() != null && activity != null && !cancelled) {
                        final Activity activity1 = activity;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity1, application.getString(R.string.video_record_process_failure), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    // super here is AsyncRunnable, so this finishes the follow-up task itself.
                    super.finish();
                } else {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    // The success broadcast also clears the saving flag and unregisters both
                    // receivers before the notification is built.
                    sendSuccessBroadcast();
                    showSavedNotification();
                    super.finish();
                }
            }

        }, "FFMPEG");
    }

    /**
     * Queue task that runs one ffmpeg command and holds its queue thread until ffmpeg's onFinish
     * calls finish.
     */
    public class FfmpegCommandTask extends AsyncRunnable {

        private final String command;
        /**
         * Assigned only when the posted runnable runs on the main thread.
         */
        public FFmpeg ffmpeg;

        public FfmpegCommandTask(String TAG, String command) {
            super(TAG);
            this.command = command;
        }

        @Override
        public void run() {
            super.run();

            // The FFmpeg call is posted to the main looper 200 ms later, while this queue thread
            // waits in await below.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    ffmpeg = FFmpeg.getInstance(SavePostService.this);
                    try {
                        // split(" ") turns each space-separated token into one ffmpeg argument.
                        ffmpeg.execute(command.trim().split(" "), new com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler() {


                            @Override
                            public void onSuccess(String message) {
                                Log.d(TAG, "SUCCESS");
                            }

                            @Override
                            public void onProgress(String message) {
                                Log.d(TAG, "PROGRESS " + message);
                                // Each progress line goes to addErrorMessage; at finish
                                // sendErrorMessagesIfNecessary receives the command.
                                addErrorMessage(message);
                            }

                            @Override
                            public void onFailure(String message) {
                                Log.d(TAG, "FAILURE " + message);
                                // isSuccessful drives the error broadcast and delay in onFinish,
                                // while ffmpegFailed is what the follow-up task reads.
                                isSuccessful = false;
                                ffmpegFailed = true;
                            }

                            @Override
                            public void onStart() {
                                Log.d(TAG, "START");
                                // State 1 tells listeners that ffmpeg has started.
                                Intent intent = new Intent("scorp_video_save");
                                intent.putExtra("state", 1);
                                LocalBroadcastManager.getInstance(SavePostService.this).sendBroadcast(intent);
                            }

                            @Override
                            public void onFinish() {
                                Log.d(TAG, "FINISH");
                                sendErrorMessagesIfNecessary(command);

                                if (!isSuccessful) {
                                    sendErrorBroadcastMessage(sessionId);
                                }

                                // finish releases the queue for the follow-up task; after a
                                // failure it waits 100 ms, while success finishes with no delay.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                }, isSuccessful ? 0 : 100);
                            }
                        });
                    } catch (FFmpegCommandAlreadyRunningException e) {
                        e.printStackTrace();
                    }
                }
            }, 200);

            // Blocks the queue thread until onFinish calls finish.
            await();
        }
    }

    /**
     * Builds the watermark view off screen and writes it as share.png in the videos directory, the
     * image the ffmpeg command overlays.
     */
    private void drawWatermarkImage(int previewWidth, int previewHeight) {
        LayoutInflater vi = LayoutInflater.from(this);
        View v = vi.inflate(R.layout.share_view, null);

        ImageView watermarkIcon = (ImageView) v.findViewById(R.id.share_watermark_logo);
        TextView watermarkUsername = (TextView) v.findViewById(R.id.share_watermark_username);
        RelativeLayout watermarkLayout = (RelativeLayout) v.findViewById(R.id.share_watermark_logo_rl);

        // Sizes scale with the preview height. At 1000 px the icon is 145 px high and 265 px
        // wide, and the username text is 50 px.
        watermarkIcon.getLayoutParams().height = (int) (previewHeight * .145);
        // The text size is in pixels, so it follows previewHeight directly rather than screen
        // density.
        watermarkIcon.getLayoutParams().width = (int) (previewHeight * .265);
        watermarkUsername.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (previewHeight * 0.05));
        watermarkLayout.setVisibility(View.VISIBLE);
        watermarkLayout.buildDrawingCache();

        try {
            // The username is left empty when it is null, when the save is anonymous, or when
            // reading the profile throws.
            String username = Scorp.getInstance().getProfile(this).user.username;
            if (username == null || isAnon) {
                watermarkUsername.setText("");
            } else {
                watermarkUsername.setText("@" + username);
            }
        } catch (Exception ex) {
            watermarkUsername.setText("");
        }

        // Measuring with UNSPECIFIED gives the view its natural size, and layout then gives
        // watermarkLayout a real width and height, which renderViewToBitmap needs.
        v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());

        Bitmap outputBitmap = renderViewToBitmap(watermarkLayout);
        FileOutputStream ostream = null;
        try {
            // Any earlier share.png is deleted first; a write failure is only printed, and the
            // stream is closed in finally.
            File f = new File(Utils.getInstance().getVideosDirectory(this), "share.png");
            if (f.exists()) {
                f.delete();
            }

            ostream = new FileOutputStream(f);
            // PNG is lossless, so the quality value 100 has no effect.
            outputBitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (ostream != null)
                    ostream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * The bitmap takes the view's laid-out size, and createBitmap throws for a width or height of
     * zero. The background, or white when there is none, is drawn first and the view on top.
     */
    private Bitmap renderViewToBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }

        view.draw(canvas);

        return bitmap;
    }

    /**
     * Sends state 4 with the success message, then unregisters both receivers.
     */
    private void sendSuccessBroadcast() {
        Scorp.getInstance().isSavingVideo = false;
        Intent intent = new Intent("scorp_video_save");
        intent.putExtra("state", 4);
        intent.putExtra("success_message", getString(R.string.video_successfully_saved));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(errorReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cancelReceiver);
    }

    /**
     * Sends state 5 through broadcastAbortState and unregisters both receivers.
     */
    private void abortSave() {
        Scorp.getInstance().isSavingVideo = false;
        broadcastAbortState();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(errorReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cancelReceiver);
    }

    private void broadcastAbortState() {
        Intent intent = new Intent("scorp_video_save");
        intent.putExtra("state", 5);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        Scorp.getInstance().isSavingVideo = false;
    }

    /**
     * Does nothing unless the notification manager exists and outputFile has been set.
     */
    private void showSavedNotification() {
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null && outputFile != null) {

            String channelName = getString(R.string.bottom_notification);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel is created only when it is missing, so later saves reuse it.
                if (notificationManager.getNotificationChannel("scorpapp_notification_channel") == null) {
                    NotificationChannel channel = new NotificationChannel("scorpapp_notification_channel",
                            channelName, NotificationManager.IMPORTANCE_HIGH);

                    channel.setDescription("Scorp app notifications");
                    notificationManager.createNotificationChannel(channel);
                }
            }

            Intent viewIntent = new Intent();
            viewIntent.setAction(Intent.ACTION_VIEW);
            Uri videoURI;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                videoURI = Uri.parse("file://" + outputFile.getAbsolutePath());
            } else {
                videoURI = FileProvider.getUriForFile(SavePostService.this,
                        getApplicationContext().getPackageName() + ".provider",
                        new File(outputFile.getAbsolutePath()));
            }

            viewIntent.setDataAndType(videoURI, "video/*");
            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Inserts a MediaStore video row by file path, so media apps can list the saved video.
            ContentValues values = new ContentValues(3);
            values.put(MediaStore.Video.Media.TITLE, new File(outputFile.getAbsolutePath()).getName());
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.Media.DATA, new File(outputFile.getAbsolutePath()).getAbsolutePath());
            getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so the
            // tap opens the newest file.
            PendingIntent pIntent = PendingIntent.getActivity(this, 0, viewIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "scorpapp_notification_channel")
                    .setSmallIcon(R.drawable.logo)
                    .setContentTitle("Scorp")
                    .setContentText(getString(R.string.video_saved_tap_to_see))
                    .setAutoCancel(true)
                    .setContentIntent(pIntent);

            try {
                // The fixed ID 1 makes each new saved-video notification replace the previous one.
                notificationManager.notify(1, builder.build());
            } catch (RuntimeException e) {
                // On a RuntimeException the notify is tried once more on the main thread and the
                // exception is logged.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        notificationManager.notify(1, builder.build());
                    }
                });
                Crashlytics.logException(e);
            }
        }
    }
}
