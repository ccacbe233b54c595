/*
 * Checks saving the preview's video to the phone's gallery and cancelling a save halfway. The
 * nested MediaStoreProvider is registered under the MediaStore authority before each test, so the
 * app's media inserts are recorded in a static list. Each test records a new topic through
 * CreatePostBase and taps save. It advances the clock, runs the started services and waits on the
 * notification or the file. It then checks the gallery folder, the inserted DATA path, the
 * progress view and the saving flag in Scorp.
 */
package com.lordavex;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lordavex.utils.Scorp;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** C3 and C6: saving the preview's video to the gallery, with its progress, and cancelling it. */
@RunWith(RobolectricTestRunner.class)
public class SaveVideoTest extends CreatePostBase {

    /**
     * The folder under external storage where saved videos are expected.
     */
    private final File gallery = new File(Environment.getExternalStorageDirectory(), "ScorpVideos");

    /** The phone's media store, as an app that targets API 28 finds it: it registers files by path. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static so the test can read what the provider instance that Robolectric creates
         * received; cleared before each test.
         */
        static final List<ContentValues> added = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            added.add(values);
            // Returns an id equal to the number of inserts so far, so the first insert gives id 1.
            return ContentUris.withAppendedId(uri, added.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void mediaStore() {
        MediaStoreProvider.added.clear();
        // Registers the recording provider under the media store's authority, so the app's inserts
        // land here.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Test
    public void savesTheVideoToTheGallery() throws Exception {
        Activity preview = recordNewTopic("keep this", "part-k");
        tap(R.id.btn_save);
        // After three seconds the save is under way and its progress shows.
        app.pass(3000);
        assertTrue("the progress shows", preview.findViewById(R.id.progressDecription).isShown());
        // Runs the started services, which carry out the save.
        app.runServices();
        NotificationManager notifications = (NotificationManager) preview.getSystemService(Context.NOTIFICATION_SERVICE);
        // The save is finished once exactly one notification has been posted; the progress view
        // must then be hidden.
        app.until(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        assertFalse(preview.findViewById(R.id.progressDecription).isShown());

        File[] saved = gallery.listFiles();
        assertEquals(1, saved.length);
        assertEquals("part-k", new String(Files.readAllBytes(saved[0].toPath())));
        // The media store row points at the saved file by its absolute path.
        assertEquals(saved[0].getAbsolutePath(), MediaStoreProvider.added.get(0).getAsString(MediaStore.Video.Media.DATA));
        tap(R.id.btn_save);
        // Saving the same video again only gives the already saved toast.
        assertEquals(preview.getString(R.string.already_saved_video), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCancelledSaveLeavesNoVideo() throws Exception {
        Activity preview = recordNewTopic("drop this", "part-d");
        tap(R.id.btn_save);
        app.pass(3000);
        app.runServices();
        app.pass(600);
        await(1500);
        // The save's ffmpeg has written the file but not yet reported back when the user leaves.
        synchronized (ShadowPausedSystemClock.class) {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            // Polls in real time for up to five seconds until the gallery holds a file that is not
            // empty.
            for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                    && (gallery.listFiles() == null || gallery.listFiles().length == 0 || gallery.listFiles()[0].length() == 0); ) {
                Thread.sleep(10);
            }
            // The save is still running when back is pressed, and the dialog's positive button
            // confirms leaving.
            assertTrue(Scorp.getInstance().isSavingVideo);
            preview.onBackPressed();
            ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        }
        // Waits until the preview finishes, then lets the cancellation settle.
        app.until(preview::isFinishing);
        app.pass(500);
        await(500);
        assertTrue(preview.isFinishing());
        assertFalse(Scorp.getInstance().isSavingVideo);
        // Cancelling removes the partly saved file, so the gallery folder is left empty.
        assertEquals(0, gallery.listFiles().length);
        assertFalse(preview.findViewById(R.id.progressDecription).isShown());
    }
}
