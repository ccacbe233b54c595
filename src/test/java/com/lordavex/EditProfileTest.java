/*
 * Exercises the edit-profile and change-password screens as alice, and each test starts from her
 * Profile tab. Fields are set straight on their EditTexts and Save is tapped. The result is then
 * checked on the server, in the profile from GET /v110/user/{id}/, and on screen after going back.
 * The photo tests act out the other apps by hand: the pick or camera result is handed back with
 * receiveResult, the crop screen is confirmed and its result handed back too, and the uploaded
 * pictures are downloaded to check their widths. The password test goes through each refused case,
 * reading the dialog it shows, before a valid change whose new password is then used to log in.
 */
package com.lordavex;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lordavex.activities.ChangePasswordActivity;
import com.lordavex.activities.CropActivity;
import com.lordavex.activities.EditProfileActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** B11: edit profile (fields, photo from the gallery or the camera, photo removed) and change password. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class EditProfileTest {

    @Rule
    public final AppDriver app = new AppDriver();
    /**
     * Alice's token and user id, set in setUp and used by saved() to read her profile from the
     * server.
     */
    private String token;
    private int userId;

    @Before
    public void setUp() throws Exception {
        JsonObject alice = app.settledUser("alice");
        token = alice.get("token").getAsString();
        userId = alice.get("user_id").getAsInt();
        app.launch();
        app.tap("Profile");
    }

    /**
     * The profile JSON holds the account fields (names, email) in a nested user object and the
     * profile fields (website, info, phone_number, gender, birthdate, pictures) at the top level,
     * as the assertions read them.
     */
    private JsonObject saved() throws Exception {
        return app.call("GET", "/v110/user/" + userId + "/", token, null);
    }

    /**
     * Sets the text directly, with no typing events, so only the final value counts.
     */
    private void type(int field, String text) {
        ((EditText) app.current.findViewById(field)).setText(text);
    }

    private String field(int field) {
        return ((TextView) app.current.findViewById(field)).getText().toString();
    }

    /** Change photo, then one of the photo options; returns the intent the app started for its result. */
    private Intent choosePhotoOption(String option) {
        // Camera permission is granted before every choice, since one of the options takes a
        // photo.
        AppDriver.grantCamera();
        app.tap("Change photo");
        app.tapIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), option);
        // Remove photo starts no activity, so null is returned; for the other options
        // getNextStartedActivityForResult takes the request off the shadow's queue, so a result
        // can be handed back to it.
        return option.equals("Remove photo") ? null : shadowOf(app.current).getNextStartedActivityForResult().intent;
    }

    /** The picture comes back from the gallery or camera app, is cropped, and the profile is saved. */
    private void cropAndSave(Intent pickRequest, Intent pickResult) {
        Activity edit = app.current;
        // The chooser or camera result is delivered to the edit screen as if the other app had
        // returned.
        shadowOf(edit).receiveResult(pickRequest, Activity.RESULT_OK, pickResult);
        app.settle();
        // The crop request is only peeked, so it stays queued when follow() moves on to the crop
        // screen; it is kept to answer the edit screen afterwards.
        Intent cropRequest = shadowOf(edit).peekNextStartedActivityForResult().intent;
        app.follow();
        assertTrue(app.current instanceof CropActivity);
        // Choosing the crop sets RESULT_OK on the crop screen; resumeUnder brings the edit screen
        // back, and the crop result reaches it with no data intent.
        app.tap(R.id.edit_picture_choose);
        assertEquals(Activity.RESULT_OK, shadowOf(app.current).getResultCode());
        app.resumeUnder();
        shadowOf(edit).receiveResult(cropRequest, Activity.RESULT_OK, null);
        app.settle();
        app.tap("Save");
    }

    /**
     * Downloads a picture URL from the server and decodes it; decodeStream gives null for a body
     * it cannot decode.
     */
    private static Bitmap picture(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    public void everyFieldIsSavedToTheServerAndShownBack() throws Exception {
        app.tap("Edit profile");
        app.follow();
        assertTrue(app.current instanceof EditProfileActivity);
        type(R.id.txName, "Alice");
        type(R.id.txSurName, "Smith");
        type(R.id.txWebSite, "alice.example");
        type(R.id.txUserBio, "I dance");
        type(R.id.txEmail, "alice@new.example");
        type(R.id.txPhone, "5551234");
        app.tap(R.id.txGender);
        app.tap("Female");
        app.tap(R.id.txBirtDate);
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so 4 is May: the server keeps 1990-5-17, with no zero
        // padding.
        datePicker.updateDate(1990, 4, 17);
        datePicker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        app.settle();
        app.tap("Save");

        JsonObject profile = saved();
        JsonObject user = profile.getAsJsonObject("user");
        assertEquals("Alice Smith alice@new.example", user.get("first_name").getAsString() + " "
                + user.get("last_name").getAsString() + " " + user.get("email").getAsString());
        assertEquals("alice.example I dance 5551234 female 1990-5-17", profile.get("website").getAsString() + " "
                + profile.get("info").getAsString() + " " + profile.get("phone_number").getAsString() + " "
                + profile.get("gender").getAsString() + " " + profile.get("birthdate").getAsString());
        // Back on the profile screen, the new name and bio must be shown.
        app.resumeUnder();
        List<String> texts = app.texts();
        assertTrue(texts.toString(), texts.contains("Alice Smith") && texts.contains("I dance"));

        app.tap("Edit profile");
        app.follow();
        assertEquals("Alice Smith alice.example I dance alice@new.example 5551234 1990-5-17",
                field(R.id.txName) + " " + field(R.id.txSurName) + " " + field(R.id.txWebSite) + " " + field(R.id.txUserBio)
                        + " " + field(R.id.txEmail) + " " + field(R.id.txPhone) + " " + field(R.id.txBirtDate));
        assertEquals("female", field(R.id.txGender));
        // A second save with only the bio changed keeps the gender saved before.
        type(R.id.txUserBio, "I sing");
        app.tap("Save");
        assertEquals("I sing female", saved().get("info").getAsString() + " " + saved().get("gender").getAsString());
    }

    @Test
    public void photoFromTheGalleryOrTheCameraIsCroppedUploadedAndRemoved() throws Exception {
        app.tap("Edit profile");
        app.follow();
        Intent gallery = choosePhotoOption("Choose from gallery");
        assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
        // The gallery file is a PNG written to the cache dir; its file URI is the data of the pick
        // result.
        File chosen = new File(RuntimeEnvironment.getApplication().getCacheDir(), "chosen.png");
        try (FileOutputStream out = new FileOutputStream(chosen)) {
            out.write(ProfileTest.png());
        }
        cropAndSave(gallery, new Intent().setData(Uri.fromFile(chosen)));
        String first = saved().get("small_picture").getAsString();
        // The upload gives a small picture 187 px wide and a profile picture 750 px wide.
        assertEquals(187, picture(first).getWidth());
        assertEquals(750, picture(saved().get("profile_picture").getAsString()).getWidth());

        // For the camera path the shot is written to the public Pictures folder under the name
        // below before the result comes back, and the camera's result carries no data.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        Intent camera = takePhoto(pictures);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File shot = new File(pictures, "CameraContentDemo.jpeg");
        pictures.mkdirs();
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(900, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        cropAndSave(camera, null);
        String second = saved().get("small_picture").getAsString();
        // A new upload gives a new small picture URL.
        assertNotEquals(first, second);
        assertEquals(187, picture(second).getWidth());

        // The test backs out and opens the edit screen again; removing the photo drops
        // small_picture from the saved profile.
        app.back();
        app.tap("Edit profile");
        app.follow();
        choosePhotoOption("Remove photo");
        assertFalse(saved().has("small_picture"));
    }

    /** A camera photo tagged as taken upside down (EXIF ROTATE_180) is turned by 180 degrees: same size, top now bottom. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraPhotoTakenUpsideDownIsTurnedUpright() throws Exception {
        app.tap("Edit profile");
        app.follow();
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        Intent camera = takePhoto(pictures);
        File shot = new File(pictures, "CameraContentDemo.jpeg");
        pictures.mkdirs();
        // The photo is 200 by 100, so a turn by 90 degrees would read back as 100x200; only a turn
        // by 180 keeps the size.
        Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        new Canvas(photo).drawRect(0, 0, 200, 50, new Paint()); // black top half, as the sensor saw it
        try (FileOutputStream out = new FileOutputStream(shot)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The orientation tag is written into the JPEG file itself, as a camera would do.
        ExifInterface exif = new ExifInterface(shot.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_180));
        exif.saveAttributes();

        // Only the camera result is delivered; the assertions then read the same file back, so the
        // turn has to be written in place.
        shadowOf(app.current).receiveResult(camera, Activity.RESULT_OK, null);
        app.settle();
        Bitmap upright = BitmapFactory.decodeFile(shot.getAbsolutePath());
        assertEquals("200x100", upright.getWidth() + "x" + upright.getHeight());
        // Red above 200 means near white and below 50 near black: the pixel at y 10 is now white
        // and the one at y 90 black, with room left for JPEG loss.
        assertTrue(Color.red(upright.getPixel(100, 10)) > 200 && Color.red(upright.getPixel(100, 90)) < 50);
    }

    /**
     * As on a phone, the public Pictures folder lies in the external storage that the file provider
     * shares; the provider's roots are read again for this test's storage. Returns the camera intent.
     */
    private Intent takePhoto(File pictures) throws Exception {
        // The external storage root becomes the Pictures folder's parent, so the folder lies
        // inside it.
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
        // sCache is FileProvider's private static map of path roots; clearing it makes the roots
        // be built again from the new storage root instead of one kept from an earlier test.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        return choosePhotoOption("Take a photo");
    }

    @Test
    public void changePasswordChecksTheOldOneAndRefusesMismatchAndEmptyFields() throws Exception {
        app.tap("Edit profile");
        app.follow();
        app.tap("Change password");
        app.follow();
        assertTrue(app.current instanceof ChangePasswordActivity);

        // With every field empty, the length rule gives the message shown.
        change();
        assertEquals("Your password must be at least 6 characters long.", dialogText());
        type(R.id.etOldPass, "secret1");
        type(R.id.etNewPass, "newpass1");
        // A correct old password with two different new ones.
        type(R.id.etNewPassRepeat, "newpass2");
        change();
        assertEquals("The new passwords do not match.", dialogText());
        // The new passwords now match but the old one is wrong; the change is refused and the
        // screen stays open.
        type(R.id.etOldPass, "wrong12");
        type(R.id.etNewPassRepeat, "newpass1");
        change();
        assertEquals("The username or password is wrong.", dialogText());
        assertFalse(app.current.isFinishing());

        // The screen finishes only with the right old password, and the new password then works at
        // login.
        type(R.id.etOldPass, "secret1");
        change();
        assertTrue(app.current.isFinishing());
        JsonObject login = new JsonObject();
        login.addProperty("username", "alice");
        login.addProperty("password", "newpass1");
        assertTrue(app.call("POST", "/v1/login/", null, login.toString()).has("token"));
    }

    private void change() {
        app.tap(R.id.btnChangePassword);
    }

    /** The message of the dialog on screen, which the user then closes. */
    private String dialogText() {
        String text = app.dialogText();
        ShadowDialog.getLatestDialog().dismiss();
        return text;
    }
}
