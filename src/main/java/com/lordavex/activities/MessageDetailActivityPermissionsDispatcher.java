/*
 * Each entry point runs its action at once when the permissions are held, otherwise it asks the
 * system without showing any rationale. MessageDetailActivity must pass its permission answers to
 * onRequestPermissionsResult, which matches them by request code.
 */
package com.lordavex.activities;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

/**
 * Runs MessageDetailActivity's picture picker and snap capture only with the permissions they
 * need, asking for them first when missing. Each action has its own request code, and a granted
 * answer runs the action that asked.
 */
final class MessageDetailActivityPermissionsDispatcher {

    /**
     * Request codes 0 and 1 must stay different, since the code alone tells which action to run
     * once the answer arrives.
     */
    private static final int REQUEST_PICKIMAGE = 0;

    /**
     * The picture picker needs only storage access, while snap capture also needs the camera and
     * microphone.
     */
    private static final String[] PERMISSION_PICKIMAGE = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static final int REQUEST_OPENSNAPCAPTURE = 1;

    private static final String[] PERMISSION_OPENSNAPCAPTURE = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private MessageDetailActivityPermissionsDispatcher() {
    }

    static void pickImageWithCheck(MessageDetailActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_PICKIMAGE)) {
            target.onPickImageRequested();
        } else {
            // No rationale is shown first; a denial simply leaves the action undone.
            ActivityCompat.requestPermissions(target, PERMISSION_PICKIMAGE, REQUEST_PICKIMAGE);
        }
    }

    static void openSnapCaptureWithCheck(MessageDetailActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_OPENSNAPCAPTURE)) {
            target.openSnapMediaCapture();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_OPENSNAPCAPTURE, REQUEST_OPENSNAPCAPTURE);
        }
    }

    /**
     * A denial runs nothing and shows nothing, and answers with any other code are ignored, which
     * leaves them to the activity's other handlers.
     */
    static void onRequestPermissionsResult(MessageDetailActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PICKIMAGE:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onPickImageRequested();
                }
                break;
            case REQUEST_OPENSNAPCAPTURE:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.openSnapMediaCapture();
                }
                break;
            default:
                break;
        }
    }
}
