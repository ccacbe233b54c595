/*
 * Gates the profile editor's photo options behind three runtime permissions.
 * requestMediaPermissions opens the options at once, shows a rationale whose proceed step asks the
 * system, or asks the system directly. The answer comes back through onMediaPermissionResult,
 * which opens the options once everything is granted.
 */
package com.lordavex.activities;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Asks for camera, microphone and storage access before EditProfileActivity opens its photo
 * options. Request code 0 ties each request to onMediaPermissionResult.
 */
final class EditProfilePermissions {

    private static final int REQUEST_MEDIA = 0;

    private static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private EditProfilePermissions() {
    }

    static void requestMediaPermissions(EditProfileActivity activity) {
        // All three are checked together, so one missing permission is enough to ask for the whole
        // set again.
        if (PermissionUtils.hasSelfPermissions(activity, REQUIRED_PERMISSIONS)) {
            activity.showPhotoOptions();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, REQUIRED_PERMISSIONS)) {
            activity.showCameraPermissionRationale(new RationaleCallback(activity));
        } else {
            // When no rationale is due, for example on the first ask, the system dialog appears
            // straight away.
            ActivityCompat.requestPermissions(activity, REQUIRED_PERMISSIONS, REQUEST_MEDIA);
        }
    }

    static void onMediaPermissionResult(EditProfileActivity activity, int requestCode, int[] grantResults) {
        if (requestCode != REQUEST_MEDIA) {
            return;
        }

        // verifyPermissions needs every result to be granted, so denying any one of them keeps the
        // options closed.
        if (PermissionUtils.verifyPermissions(grantResults)) {
            activity.showPhotoOptions();
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, REQUIRED_PERMISSIONS)) {
            activity.showPermissionSettingsDialog();
        }
    }

    private static final class RationaleCallback implements PermissionRequest {

        /**
         * Held weakly so a pending callback does not keep the activity. If the activity is gone,
         * nothing is requested.
         */
        private final WeakReference<EditProfileActivity> targetRef;

        private RationaleCallback(EditProfileActivity target) {
            targetRef = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            EditProfileActivity target = targetRef.get();
            if (target == null) {
                return;
            }

            // This uses the same request code as the direct path, so both paths end in
            // onMediaPermissionResult.
            ActivityCompat.requestPermissions(target, REQUIRED_PERMISSIONS, REQUEST_MEDIA);
        }

        /**
         * Declining the rationale requests nothing and leaves the options closed.
         */
        @Override
        public void cancel() {
        }
    }
}
