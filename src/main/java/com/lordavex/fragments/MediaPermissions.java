/*
 * Decides how SignUpFragment2 gets camera, audio and external-storage access before it opens its
 * image picker. With all three granted it opens the picker at once. If a rationale should be
 * shown, it hands the fragment a callback that requests them again; otherwise it requests them
 * with code 0. The result handler opens the picker when all are granted and shows the settings
 * dialog when access is denied with no rationale left to show.
 */
package com.lordavex.fragments;

import android.Manifest;
import android.content.Context;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class MediaPermissions {

    private static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    static void requestMediaPermissions(SignUpFragment2 fragment) {
        if (PermissionUtils.hasSelfPermissions((Context) fragment.getActivity(), REQUIRED_PERMISSIONS)) {
            fragment.showImagePicker();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(fragment, REQUIRED_PERMISSIONS)) {
            fragment.requestCameraPermission(new RationaleCallback(fragment));
        } else {
            fragment.requestPermissions(REQUIRED_PERMISSIONS, 0);
        }
    }

    static void handlePermissionResult(SignUpFragment2 fragment, int requestCode, int[] grantResults) {
        // Only code 0 belongs to this request; other codes are left alone.
        if (requestCode != 0) {
            return;
        }

        if (PermissionUtils.verifyPermissions(grantResults)) {
            fragment.showImagePicker();
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(fragment, REQUIRED_PERMISSIONS)) {
            fragment.showPermissionSettingsDialog();
        }
    }

    private static final class RationaleCallback implements PermissionRequest {

        /**
         * Weak so that a pending rationale does not keep the fragment alive; proceed does nothing
         * once the fragment is gone.
         */
        private final WeakReference<SignUpFragment2> targetRef;

        private RationaleCallback(SignUpFragment2 target) {
            targetRef = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            SignUpFragment2 target = targetRef.get();
            if (target == null) {
                return;
            }

            target.requestPermissions(REQUIRED_PERMISSIONS, 0);
        }

        @Override
        public void cancel() {
        }
    }
}
