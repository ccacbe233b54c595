/*
 * Tests of the update dialogs that the app shows at 1.0 depending on the release data published on
 * the server. publishRelease takes the latest and the lowest supported version: "1.1", "1.0"
 * offers an update that can be put off, while "1.2", "1.1" leaves 1.0 unsupported. The dialog is
 * picked from Robolectric's list of shown dialogs by its title and by whether it belongs to the
 * current screen, and each button's effect is checked through the next started activity or the
 * killed-process record.
 */
package com.lordavex;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** B15: the update dialogs that the welcome data asks for (the app is version 1.0). */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

    @Rule
    public final AppDriver app = new AppDriver();

    @Before
    public void setUp() {
        // The killed-process record is static, so a kill from an earlier test would otherwise make
        // wasKilled true here.
        ShadowProcess.clearKilledProcesses();
    }

    /** Whether the dialog shows over the current screen (dialogs of earlier tests are left out). */
    private boolean ownedByScreen(Dialog dialog) {
        // Dialogs often hold a wrapper around the activity, so the chain of base contexts is
        // unwrapped until it reaches the current screen or a context that is not a wrapper.
        Context context = dialog.getContext();
        while (context instanceof ContextWrapper && context != app.current) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        // False when the chain ends anywhere other than the current screen, such as on an activity
        // of an earlier test.
        return context == app.current;
    }

    private MaterialDialog updateDialog() {
        MaterialDialog dialog = shownUpdateDialog();
        assertTrue("No update dialog shows", dialog != null);
        return dialog;
    }

    /**
     * Returns the first showing MaterialDialog on the current screen with the title "New version",
     * or null when none matches.
     */
    private MaterialDialog shownUpdateDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof MaterialDialog && dialog.isShowing() && ownedByScreen(dialog)
                    && "New version".equals(((MaterialDialog) dialog).getTitleView().getText().toString())) {
                return (MaterialDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void anUpToDateAppShowsNoUpdateDialog() throws Exception {
        ProfileTest.start(app, "alice");
        assertTrue(shownUpdateDialog() == null);
        assertTrue(app.texts().contains("Home"));
    }

    @Test
    public void aNewerVersionIsOfferedAndTheAppGoesOn() throws Exception {
        app.server.publishRelease("1.1", "1.0");
        ProfileTest.start(app, "alice");
        MaterialDialog dialog = updateDialog();
        assertEquals("A new version of the app is out. Update to get the latest features.",
                dialog.getContentView().getText().toString());
        // "Later" must only close the dialog, leaving the process alive and the home screen shown.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick(); // Later
        app.settle();
        assertFalse(dialog.isShowing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(app.texts().contains("Home"));

        // Launching again shows the dialog again, so "Later" is not remembered between starts.
        app.launch();
        dialog = updateDialog();
        assertEquals("Update", dialog.getActionButton(DialogAction.POSITIVE).getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        app.settle();
        Intent store = shadowOf(app.current).getNextStartedActivity();
        // "Update" opens the store page for the app's package.
        assertEquals(Uri.parse("market://details?id=com.lordavex"), store.getData());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void anUnsupportedVersionMustUpdateOrClose() throws Exception {
        app.server.publishRelease("1.2", "1.1");
        ProfileTest.start(app, "alice");
        MaterialDialog dialog = updateDialog();
        assertEquals("This version is no longer supported. Please update the app to go on.",
                dialog.getContentView().getText().toString());
        // Back must not close the dialog while the version is unsupported.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertEquals("Close", dialog.getActionButton(DialogAction.NEGATIVE).getText().toString());
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        app.settle();
        // "Close" ends the app's process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
