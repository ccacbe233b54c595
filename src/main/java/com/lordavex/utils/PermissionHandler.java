/*
 * Checks which of the camera, audio-recording and external-storage-write permissions the app still
 * lacks, and builds warning dialogs over the stored context. getMissingPermissions gives the list
 * of names to request. The dialog methods return an AlertDialog.Builder that has not been shown,
 * so the caller can add buttons or text before calling show().
 */
package com.lordavex.utils;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.lordavex.R;

import java.util.ArrayList;
import java.util.List;

public class PermissionHandler {

    private Context mContext;

    private final int VIDEO_CAMERA_REQUEST = 1;

    public PermissionHandler(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Returns only the denied permissions, always in the order camera, record audio, write
     * storage. An empty list means all three are granted. Example: if only audio was granted, the
     * result is [CAMERA, WRITE_EXTERNAL_STORAGE], ready to use as a request array.
     */
    public List<String> getMissingPermissions() {
        int cameraPermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA);
        int recordPermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO);
        int writePermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> missingPermissions = new ArrayList<>();
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.CAMERA);
        }
        if (recordPermission != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.RECORD_AUDIO);
        }
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return missingPermissions;
    }

    /**
     * Each call builds a new dialog with a warning title, the alert icon, the given message and a
     * cancel button. The cancel listener does nothing, so tapping the button only dismisses the
     * dialog, as AlertDialog does by default.
     */
    public AlertDialog.Builder createWarningDialog(String message) {
        return new AlertDialog.Builder(mContext)
                .setTitle(mContext.getString(R.string.warning))
                .setMessage(message)
                .setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert);
    }

    /**
     * Builds a dialog with the same title, message, cancel button and icon as createWarningDialog.
     */
    public AlertDialog.Builder createWarningDialogWithCancel(String message) {
        return new AlertDialog.Builder(mContext)
                .setTitle(mContext.getString(R.string.warning))
                .setMessage(message)
                .setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert);
    }
}
