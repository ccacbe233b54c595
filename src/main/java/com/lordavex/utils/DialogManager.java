/*
 * Centralizes the app's dialogs behind one eagerly created instance. Every list, alert and button
 * dialog is built through createDialogBuilder with the Material Dialogs library and shown at once,
 * in most methods only when the given context is an Activity. Two progress overlays are tracked in
 * fields, a ProgressHud and a LoadingDialog, and each show call first dismisses the previous one
 * of its kind, so at most one of each is held. A shared flag keeps the video-record failure
 * dialogs from stacking, and some buttons end the current activity or the whole process.
 */
package com.lordavex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.view.ContextThemeWrapper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.lordavex.R;
import com.lordavex.activities.MainActivity;
import com.lordavex.camera.StopMotionActivityWithCameraSwitch;
import com.lordavex.views.LoadingDialog;
import com.lordavex.views.ProgressHud;

import javax.net.ssl.SSLHandshakeException;

public class DialogManager {
    /**
     * Set once a video-record failure dialog is shown, and cleared by that dialog's handlers or by
     * the setter; while it is set, both failure methods show nothing.
     */
    private Boolean hasVideoRecordTryAgainDialogShown = false;
    private MaterialDialog dialog;
    /**
     * The current progress HUD, or null when none is held; each showHud or showCancelableHud call
     * replaces it.
     */
    private ProgressHud hud;
    /**
     * The progress dialog that updateLoadingProgressHud writes to; it is null after
     * dismissLoadingProgressHud.
     */
    private LoadingDialog snapVideoLoadingProgressHud;

    /**
     * Needed after showVideoRecordFailedRetryDialog, whose positive button runs the caller's
     * callback and leaves the guard set.
     */
    public void setHasVideoRecordTryAgainDialogShown(Boolean hasVideoRecordTryAgainDialogShown) {
        this.hasVideoRecordTryAgainDialogShown = hasVideoRecordTryAgainDialogShown;
    }

    /**
     * Created at class load, so getInstance never returns null and all callers share the HUD
     * fields and the guard flag.
     */
    private static DialogManager ourInstance = new DialogManager();

    public static DialogManager getInstance() {
        return ourInstance;
    }

    private DialogManager() {
    }

    /**
     * Any exception from dismiss is swallowed before the field is cleared, so the field then keeps
     * the old HUD.
     */
    public void dismissHud() {
        try {
            if (hud != null) {
                hud.dismiss();
                hud = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * The HUD is not cancelable, so the back button cannot close it and only dismissHud removes
     * it; a second call replaces the first HUD instead of stacking another.
     */
    public void showHud(Context context) {
        try {
            dismissHud();
            hud = new ProgressHud(context);
            hud.setCancelable(false);
            hud.show();
        } catch (Exception e) {
        }
    }

    /**
     * Like showHud, but the back button cancels the HUD when cancelable is true, while a touch
     * outside never does; the optional listener runs on that cancel.
     */
    public void showCancelableHud(Context context, Boolean cancelable, DialogInterface.OnCancelListener listener) {
        try {
            dismissHud();
            hud = new ProgressHud(context);
            hud.setCancelable(cancelable);
            hud.setCanceledOnTouchOutside(false);
            //in case user wants to attach a listener to cancel event
            if (listener != null) {
                hud.setOnCancelListener(listener);
            }
            hud.show();
        } catch (Exception e) {
        }
    }

    /**
     * Same dismiss-then-forget pattern as dismissHud, applied to the labeled loading dialog.
     */
    public void dismissLoadingProgressHud() {
        try {
            if (snapVideoLoadingProgressHud != null) {
                snapVideoLoadingProgressHud.dismiss();
                snapVideoLoadingProgressHud = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * The back button cancels this dialog and triggers listener. If building or showing fails, the
     * error is ignored, leaving the field null or holding a dialog that never appeared.
     */
    public void showLoadingProgressHud(Context context, String label, DialogInterface.OnCancelListener listener) {
        try {
            dismissLoadingProgressHud();
            snapVideoLoadingProgressHud = new LoadingDialog(context, label);
            snapVideoLoadingProgressHud.setCancelable(true);
            snapVideoLoadingProgressHud.setOnCancelListener(listener);
            snapVideoLoadingProgressHud.show();
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * Does nothing when no loading dialog is held, so updates that arrive after dismissal are
     * dropped; unlike its neighbours, it is not wrapped in try.
     */
    public void updateLoadingProgressHud(int progress) {
        if (snapVideoLoadingProgressHud != null) {
            snapVideoLoadingProgressHud.updateProgress(progress);
        }
    }

    /**
     * The listener receives the tapped item from the string array; Cancel has no callback
     * attached.
     */
    public void showLoginDialog(final Context context, MaterialDialog.ListCallback listener) {
        createDialogBuilder(context)
                .title(R.string.login_alert_title)
                .items(R.array.sign_in_log_in_items)
                .itemsCallback(listener)
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * isDeletable selects between two item arrays, and the index passed to the callback refers to
     * whichever array was shown.
     */
    public void showPhotoSourceDialog(final Context context, boolean isDeletable, MaterialDialog.ListCallback listener) {
        createDialogBuilder(context)
                .title(R.string.select_photo_source_title)
                .items(isDeletable ? R.array.photo_source_title_delete : R.array.photo_source_title)
                .itemsCallback(listener)
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * A single-button notice whose only button is the negative OK. Nothing is shown for a
     * non-Activity context, and any builder or show failure is printed instead of thrown.
     */
    public void showAlertDialog(final int dialogTitleId, final int dialogMessageId,
                                final Context context) {
        try {
            if (context instanceof Activity) {
                DialogManager.getInstance().createDialogBuilder(context)
                        .title(dialogTitleId)
                        .negativeText(R.string.ok)
                        .content(dialogMessageId)
                        .show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passing -1 as dialogTitleId leaves the title out; no click callbacks are attached to either
     * the OK or the confirm button.
     */
    public void showConfirmDialog(final int dialogTitleId, final int dialogMessageId, final int confirmId,
                                  final Context context) {
        if (context instanceof Activity) {
            MaterialDialog.Builder dialogBuilder = DialogManager.getInstance().createDialogBuilder(context)
                    .negativeText(R.string.ok)
                    .content(dialogMessageId)
                    .positiveText(confirmId);
            if (dialogTitleId != -1) {
                dialogBuilder.title(dialogTitleId);
            }
            dialogBuilder.show();
        }
    }

    /**
     * The callback is attached to the OK button, which is the negative action here.
     */
    public void showCallbackDialog(final int dialogMessageId,
                                   final Context context, MaterialDialog.SingleButtonCallback callback) {
        if (context instanceof Activity) {
            DialogManager.getInstance().createDialogBuilder(context)
                    .negativeText(R.string.ok)
                    .onNegative(callback)
                    .content(dialogMessageId)
                    .show();
        }
    }

    /**
     * Same as showCallbackDialog but with a literal message and not cancelable, so the back button
     * and outside touches cannot close it.
     */
    public void showTextCallbackDialog(final String dialogMessage,
                                       final Context context, final MaterialDialog.SingleButtonCallback callback) {
        if (context instanceof Activity) {
            DialogManager.getInstance().createDialogBuilder(context)
                    .negativeText(R.string.ok)
                    .onNegative(callback)
                    .content(dialogMessage)
                    .cancelable(false)
                    .show();
        }
    }

    /**
     * The button labels come from resources while the message is a literal string; each callback
     * is tied to its own button, and no title is set.
     */
    public void showTwoButtonDialog(final String dialogMessage, final int positiveStringId, final int negativeStringId,
                                    final Context context, final MaterialDialog.SingleButtonCallback callbackPositive,
                                    MaterialDialog.SingleButtonCallback callbackNegative) {
        if (context instanceof Activity) {
            DialogManager.getInstance().createDialogBuilder(context)
                    .onPositive(callbackPositive)
                    .positiveText(positiveStringId)
                    .negativeText(negativeStringId)
                    .onNegative(callbackNegative)
                    .content(dialogMessage)
                    .show();
        }
    }

    /**
     * Same as showTwoButtonDialog, with a string title added.
     */
    public void showTitledTwoButtonDialog(final String dialogTitle, final String dialogMessage, final int positiveStringId, final int negativeStringId,
                                          final Context context, final MaterialDialog.SingleButtonCallback callbackPositive,
                                          MaterialDialog.SingleButtonCallback callbackNegative) {
        if (context instanceof Activity) {
            DialogManager.getInstance().createDialogBuilder(context)
                    .onPositive(callbackPositive)
                    .positiveText(positiveStringId)
                    .negativeText(negativeStringId)
                    .onNegative(callbackNegative)
                    .title(dialogTitle)
                    .content(dialogMessage)
                    .show();
        }
    }

    /**
     * Unlike its neighbours, this method has no Activity check, so any context goes straight to
     * the builder; -1 as dialogTitleId skips the title.
     */
    public void showMessageDialog(final int dialogTitleId, final String dialogMessage,
                                  final Context context) {
        MaterialDialog.Builder dialogBuilder = DialogManager.getInstance().createDialogBuilder(context)
                .negativeText(R.string.ok)
                .content(dialogMessage);
        if (dialogTitleId != -1) {
            dialogBuilder.title(dialogTitleId);
        }
        dialogBuilder.show();
    }

    /**
     * Shown only from an Activity while no failure dialog is up, and not cancelable, so one button
     * must be pressed. Try again relaunches the camera activity and Cancel goes to MainActivity;
     * both clear the guard and finish the current activity.
     */
    public void showVideoRecordFailedDialog(final Context context) {
        if (context instanceof Activity && !hasVideoRecordTryAgainDialogShown) {
            DialogManager.getInstance().createDialogBuilder(context)
                    .content(R.string.video_record_process_failure)
                    .positiveText(R.string.try_again_uppercase)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction which) {
                            materialDialog.dismiss();
                            hasVideoRecordTryAgainDialogShown = false;
                            context.startActivity(new Intent(context, StopMotionActivityWithCameraSwitch.class));
                            ((Activity) context).finish();
                        }
                    })
                    .negativeText(context.getString(R.string.cancel).toUpperCase())
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction which) {
                            materialDialog.dismiss();
                            hasVideoRecordTryAgainDialogShown = false;
                            Intent startIntent = new Intent(context, MainActivity.class);
                            // With CLEAR_TOP, any activities stacked above an existing
                            // MainActivity in the task are closed, instead of a new copy being
                            // added on top.
                            startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(startIntent);
                            ((Activity) context).finish();
                        }
                    })
                    .cancelable(false)
                    .show();
            // Set only after show returns, so if building or showing throws, the guard stays
            // false.
            hasVideoRecordTryAgainDialogShown = true;
        }
    }

    /**
     * Cancel clears the guard and finishes the activity, but Try again only runs the caller's
     * callback. On that path the caller must reset the guard through the setter before another
     * failure dialog can appear.
     */
    public void showVideoRecordFailedRetryDialog(final Context context, final MaterialDialog.SingleButtonCallback callback) {
        if (context instanceof Activity && !hasVideoRecordTryAgainDialogShown) {
            DialogManager.getInstance().createDialogBuilder(context)
                    .content(R.string.video_record_process_failure)
                    .positiveText(R.string.try_again_uppercase)
                    .onPositive(callback)
                    .negativeText(context.getString(R.string.cancel).toUpperCase())
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction which) {
                            hasVideoRecordTryAgainDialogShown = false;
                            materialDialog.dismiss();
                            ((Activity) context).finish();
                        }
                    })
                    .cancelable(false)
                    .show();
            hasVideoRecordTryAgainDialogShown = true;
        }
    }

    /**
     * Retry runs the caller's callback and Cancel only dismisses; the dialog is not cancelable
     * and, unlike most methods here, has no Activity check.
     */
    public void showNoConnectionDialog(final Context context, final MaterialDialog.SingleButtonCallback callback) {
        DialogManager.getInstance().createDialogBuilder(context)
                .title(R.string.error)
                .content(R.string.no_connection_try_again)
                .positiveText(R.string.retry)
                .onPositive(callback)
                .negativeText(context.getString(R.string.cancel).toUpperCase())
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction which) {
                        materialDialog.dismiss();
                    }
                })
                .cancelable(false)
                .show();
    }

    /**
     * With isForced, either button ends the process: the rate button after Utils.rateApp is
     * called, the later button at once. Without isForced, both buttons leave the app running; the
     * dialog is not cancelable, so one of them must be pressed.
     */
    public void showForceUpdateDialog(final Context context, String title, String message,
                                      String rate_now, String later, final boolean isForced) {
        DialogManager.getInstance().createDialogBuilder(context)
                .title(title)
                .content(message)
                .positiveText(rate_now)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction which) {
                        Utils.rateApp(context);
                        if (isForced) {
                            // killProcess on the app's own pid ends the whole process immediately,
                            // without running activity lifecycle callbacks.
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    }
                })
                .negativeText(later)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction which) {
                        if (isForced) {
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    }
                })
                .cancelable(false)
                .show();
    }

    /**
     * The dialog is not cancelable and its only button kills the process, so the app cannot
     * continue past it. The non-fatal SSLHandshakeException is reported to Crashlytics only when
     * the dialog was built for an Activity.
     */
    public void showSslErrorDialog(final Context context) {
        try {
            if (context instanceof Activity) {
                DialogManager.getInstance().createDialogBuilder(context)
                        .negativeText(R.string.ok)
                        .content(R.string.ssl_error_dialog_text)
                        .cancelable(false)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction which) {
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        })
                        .show();
                Crashlytics.logException(new SSLHandshakeException("BackendAPI"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a builder that the caller chains and shows. Only an IllegalArgumentException
     * triggers the retry with the themed wrapper; any other exception, or a failure in the retry,
     * propagates to the caller.
     */
    public MaterialDialog.Builder createDialogBuilder(final Context context) {
        try {
            return new MaterialDialog.Builder(context);
        } catch (IllegalArgumentException e) {
            // Fall back to a context wrapped in the dialog theme
            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, R.style.MaterialDialog_Handled);
            return new MaterialDialog.Builder(contextThemeWrapper);
        }
    }

    /**
     * Callback contract for integer progress values, the same kind of value
     * updateLoadingProgressHud forwards to the loading dialog.
     */
    public interface ProgressListener {
        void updateProgress(int progress);
    }
}
