package com.lordavex.fragments;

import android.Manifest;
import android.content.Context;

import java.lang.ref.WeakReference;

import c.a.b_2;
import c.a.c_2;

/**
 * Asks for camera, microphone and storage access before SignUpFragment2 opens its image picker.
 * Request code 0 ties each request to handlePermissionResult.
 */
final class MediaPermissions {

    private static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    static void requestMediaPermissions(SignUpFragment2 fragment) {
        if (c_2.a((Context) fragment.getActivity(), REQUIRED_PERMISSIONS)) {
            fragment.showImagePicker();
        } else if (c_2.a(fragment, REQUIRED_PERMISSIONS)) {
            fragment.requestCameraPermission(new RationaleCallback(fragment));
        } else {
            fragment.requestPermissions(REQUIRED_PERMISSIONS, 0);
        }
    }

    static void handlePermissionResult(SignUpFragment2 fragment, int requestCode, int[] grantResults) {
        // Results for any other request code are ignored.
        if (requestCode != 0) {
            return;
        }

        if (c_2.a(grantResults)) {
            fragment.showImagePicker();
        } else if (!c_2.a(fragment, REQUIRED_PERMISSIONS)) {
            fragment.showPermissionSettingsDialog();
        }
    }

    private static final class RationaleCallback implements b_2 {

        /**
         * Held weakly so a pending callback does not keep the fragment. If the fragment is gone,
         * nothing is requested.
         */
        private final WeakReference<SignUpFragment2> targetRef;

        private RationaleCallback(SignUpFragment2 target) {
            targetRef = new WeakReference<>(target);
        }

        @Override
        public void a() {
            SignUpFragment2 target = targetRef.get();
            if (target == null) {
                return;
            }

            target.requestPermissions(REQUIRED_PERMISSIONS, 0);
        }

        @Override
        public void b() {
        }
    }
}
