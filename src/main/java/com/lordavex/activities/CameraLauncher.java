/*
 * Opens the recorder at once when camera, microphone and storage access are all held; otherwise it
 * keeps a RecorderRequest in the static pendingRequest and either shows PostActivity's warning or
 * asks the system directly. PostActivity must pass its permission answers to
 * onRequestPermissionsResult, which opens the recorder with the stored arguments when everything
 * was granted. That static field is the only state shared between the asking call and the answer.
 */
package com.lordavex.activities;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import com.lordavex.network.responsemodels.SoundCategoryDetail;
import com.lordavex.network.responsemodels.Topic;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Asks for camera, microphone and storage access before PostActivity opens the recorder. The
 * recorder arguments wait in pendingRequest until the answer comes back with request code 0.
 */
final class CameraLauncher {

    private static final int REQUEST_RECORDER = 0;

    private static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Static, so it outlives any one activity instance, and only one request waits at a time: a
     * second requestRecorder call before an answer replaces the first.
     */
    private static RecorderRequest pendingRequest;

    private CameraLauncher() {
    }

    static void requestRecorder(PostActivity activity, Topic topic, Boolean isSearching,
                                Boolean fromCreatePostFilter, SoundCategoryDetail externalAudio) {
        if (PermissionUtils.hasSelfPermissions(activity, REQUIRED_PERMISSIONS)) {
            activity.openRecorder(topic, isSearching, fromCreatePostFilter, externalAudio);
        } else {
            // Stored before either branch, so the answer can find the arguments whether the
            // warning is shown or the system is asked at once.
            pendingRequest = new RecorderRequest(activity, topic, isSearching, fromCreatePostFilter, externalAudio);
            if (PermissionUtils.shouldShowRequestPermissionRationale(activity, REQUIRED_PERMISSIONS)) {
                // The warning gets the request itself: its proceed asks the system, and its cancel
                // drops the waiting request.
                activity.showCameraPermissionWarning(pendingRequest);
            } else {
                ActivityCompat.requestPermissions(activity, REQUIRED_PERMISSIONS, REQUEST_RECORDER);
            }
        }
    }

    static void onRequestPermissionsResult(PostActivity activity, int requestCode, int[] grantResults) {
        // Results for any other request code are ignored.
        if (requestCode != REQUEST_RECORDER) {
            return;
        }

        // verifyPermissions needs every entry granted, so one denial among the three drops the
        // request without opening anything.
        if (PermissionUtils.verifyPermissions(grantResults) && pendingRequest != null) {
            pendingRequest.grant();
        }
        // Cleared after a grant or a denial, so a later answer with code 0 cannot open the
        // recorder a second time.
        pendingRequest = null;
    }

    private static final class RecorderRequest implements PermissionRequest {

        /**
         * Held weakly so a pending request does not keep the activity. If the activity is gone,
         * nothing is requested or opened.
         */
        private final WeakReference<PostActivity> targetRef;
        private final Topic topic;
        private final Boolean isSearching;
        private final Boolean fromCreatePostFilter;
        private final SoundCategoryDetail externalAudio;

        private RecorderRequest(PostActivity target, Topic topic, Boolean isSearching,
                                Boolean fromCreatePostFilter, SoundCategoryDetail externalAudio) {
            targetRef = new WeakReference<>(target);
            this.topic = topic;
            this.isSearching = isSearching;
            this.fromCreatePostFilter = fromCreatePostFilter;
            this.externalAudio = externalAudio;
        }

        @Override
        public void proceed() {
            PostActivity target = targetRef.get();
            if (target == null) {
                return;
            }

            // Uses the same code 0 as the direct request, so this answer also reaches
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(target, REQUIRED_PERMISSIONS, REQUEST_RECORDER);
        }

        @Override
        public void cancel() {
            // Clears the shared field, so no later answer opens the recorder for this request.
            pendingRequest = null;
        }

        private void grant() {
            PostActivity target = targetRef.get();
            if (target == null) {
                return;
            }

            // Opens the recorder with the arguments captured when the request was made, not with
            // any current state of the activity.
            target.openRecorder(topic, isSearching, fromCreatePostFilter, externalAudio);
        }
    }
}
