/*
 * Lets the user edit their profile fields, birth date, gender and picture, then saves them to the
 * server. onCreate loads the stored Profile, binds the views, fills them and adds a layout
 * listener that checks the e-mail when the keyboard closes. A new picture comes from the camera or
 * gallery, goes through CropActivity, and is read back into fullBitmap and smallBitmap. Saving
 * posts the text fields as JSON; onProfileUpdated then reloads and stores the profile and, only if
 * a cropped picture exists, uploads both sizes in one multipart request, otherwise it finishes.
 * The birth date, gender and picture state is kept in fields between these callbacks.
 */
package com.lordavex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.FileProvider;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.shehabic.droppy.DroppyMenuPopup;
import com.crashlytics.android.Crashlytics;
import com.lordavex.R;
import com.lordavex.ScorpApplication;
import com.lordavex.network.RequestManager;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.responsemodels.Profile;
import com.lordavex.utils.DialogManager;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.Scorp;
import com.lordavex.utils.SentryHelper;
import com.lordavex.utils.Utils;
import com.lordavex.utils.VolleyManager;
import com.lordavex.views.CircleImageViewFromImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileActivity extends BaseActivityWithProgress
        implements View.OnClickListener, RequestManager.UploadListener, ScorpApi.UpdateProfileListener {

    /**
     * Request codes that onActivityResult uses to tell gallery (90), crop (91) and camera (92)
     * results apart; they only need to differ from each other.
     */
    private static int REQUEST_CODE_GALLERY = 90;
    private static int REQUEST_CODE_CROP = 91;
    private static int REQUEST_CODE_CAMERA = 92;

    /**
     * Both stay null until a crop result loads; a non-null smallBitmap is what makes
     * uploadPictures send pictures instead of finishing at once.
     */
    private Bitmap fullBitmap;
    private Bitmap smallBitmap;

    private ViewGroup rootLayout;
    private AppBarLayout appBarLayout;
    private Toolbar toolbar;

    private CircleImageViewFromImageView profileImage;

    private TextView editPhotoButton;

    private EditText nameField, surnameField, usernameField, websiteField;
    private EditText bioField;

    private RelativeLayout changePasswordButton;

    private EditText emailField, phoneField, genderField, birthDateField;

    private ImageView clearBirthDateButton;


    /**
     * Read once in onCreate; it fills the fields and supplies the saved e-mail that replaces an
     * invalid one.
     */
    private Profile profile;
    private DroppyMenuPopup genderPicker;
    /**
     * Set only by the date picker, with a 1-based month; birthYear 0 means no date was picked
     * since the last clear, so saveProfile sends no date fields.
     */
    public int birthYear, birthMonth, birthDay;
    /**
     * Only "male", "female" or "" are stored here, never the localized label. It starts as the
     * saved gender and changes with a picker choice, and saveProfile sends it as is.
     */
    public String gender = "";
    /**
     * True after the clear button and false again after a new pick; saveProfile reads it only when
     * birthYear is 0, to send delete_birthdate.
     */
    private boolean birthDateCleared = false;

    /**
     * Empties any EditText the moment it gains focus; views that are not EditText are left
     * unchanged.
     */
    View.OnFocusChangeListener focusClearListener =new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(hasFocus && v instanceof EditText){
                ((EditText)v).setText("");
            }
        }
    };

    /**
     * Kept current by the focus listener set in populateFields, so the layout listener validates
     * only while the e-mail field has focus.
     */
    private boolean emailFieldFocused = false;
    private boolean rootLayoutListenerAdded = false;
    /**
     * The flag stops a second registration of the same listener, and onDestroy reads it to decide
     * whether to remove the listener.
     */
    private void registerKeyboardListener(){
        if (rootLayoutListenerAdded) return;

        rootLayout = (ViewGroup) findViewById(R.id.rootLayout);
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
        rootLayoutListenerAdded = true;
    }

    /**
     * True only for one manufacturer on API 21 or 22; onClick then gives the date picker a Holo
     * light dialog theme.
     */
    private static boolean isSamsungLollipop() {
        return Build.MANUFACTURER.equalsIgnoreCase("samsung") && isSdkVersionInRange(Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.LOLLIPOP_MR1);
    }
    /**
     * Both ends are inclusive, so (21, 22) matches SDK 21 and 22 only.
     */
    private static boolean isSdkVersionInRange(int start, int end) {
        return Build.VERSION.SDK_INT >= start && Build.VERSION.SDK_INT <= end;
    }

    // Validates the e-mail once the soft keyboard has been closed while the e-mail field had focus.
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {

            // The system dimension lookups return 0 when absent; then that bar height stays 0 and
            // adds nothing to the sum below.
            int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            int navigationBarHeight = 0;
            if (resourceId > 0) {
                navigationBarHeight = getResources().getDimensionPixelSize(resourceId);
            }

            resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            int statusBarHeight = 0;
            if (resourceId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            }

            Rect r = new Rect();
            View view = getWindow().getDecorView();
            view.getWindowVisibleDisplayFrame(r);

            // Root height minus both bars and the visible frame. Example: root 1920, status bar
            // 72, nav bar 144, visible frame 1704 gives 0, taken as keyboard closed; a frame of
            // 900 gives 804, taken as keyboard open.
            int availableHeight = rootLayout.getRootView().getHeight() - (statusBarHeight + navigationBarHeight + r.height());

            // The listener runs on every layout pass, so the check repeats while the keyboard is
            // closed and the field has focus; an empty field is skipped.
            if (availableHeight - 0 <= 0) {
                if(emailFieldFocused && !emailField.getText().toString().trim().isEmpty()){
                    if(!Utils.getInstance().isValidEmail(emailField.getText().toString())){
                        DialogManager.getInstance().showMessageDialog(R.string.warning, "Check email and try again", EditProfileActivity.this);
                        // Putting back the saved address stops the same invalid text from raising
                        // the dialog again on the next layout pass.
                        emailField.setText(profile.user.email);
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);


        profile = Scorp.getInstance().getProfile(this);

        // Order matters: populateFields and the keyboard listener use views and the profile, so
        // bindViews and the profile load must come first.
        bindViews();

        setupToolbar();
        populateFields();
        registerKeyboardListener();

        // Gives focus to the bio field when the screen opens.
        bioField.requestFocus();
    }

    private void bindViews() {
        rootLayout = (ViewGroup) findViewById(R.id.rootLayout);
        appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        profileImage = (CircleImageViewFromImageView) findViewById(R.id.imgUserProfile);
        editPhotoButton = (TextView) findViewById(R.id.btnEditPhoto);

        nameField = (EditText) findViewById(R.id.txName);
        surnameField = (EditText) findViewById(R.id.txSurName);
        usernameField = (EditText) findViewById(R.id.txUserName);
        websiteField = (EditText) findViewById(R.id.txWebSite);
        bioField = (EditText) findViewById(R.id.txUserBio);

        changePasswordButton = (RelativeLayout) findViewById(R.id.btnChangePassword);

        emailField = (EditText) findViewById(R.id.txEmail);
        phoneField = (EditText) findViewById(R.id.txPhone);
        genderField = (EditText) findViewById(R.id.txGender);
        birthDateField = (EditText) findViewById(R.id.txBirtDate);
        clearBirthDateButton = (ImageView) findViewById(R.id.btBirtDateClear);
    }

    private void setupToolbar() {
        toolbar.setTitle(getString(R.string.toolbar_title_edit_profile));
        setSupportActionBar(toolbar);
    }

    private void populateFields() {
        // The placeholder shows until the network image arrives; on error or a null bitmap it
        // stays.
        profileImage.setImageResource(R.drawable.profile_dummy);
        profileImage.setBorderColor(getResources().getColor(R.color.colorPrimary));

        if(profile.small_picture != null) {
            // The image loader calls back with the small picture URL; only a non-null bitmap
            // replaces the placeholder.
            VolleyManager.getInstance(this).getImageLoader().get(profile.small_picture, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean fromCache) {
                    if (response.getBitmap() != null) {
                        profileImage.setImageBitmap(response.getBitmap());
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });
        }


        nameField.setText(profile.user.first_name);
        surnameField.setText(profile.user.last_name);
        usernameField.setText(profile.user.username);
        websiteField.setText(profile.website);
        bioField.setText(profile.info);

        emailField.setHint(getString(R.string.sign_up_email_hint).toLowerCase());
        emailField.setText(profile.user.email);
        phoneField.setText(profile.phone_number);

        // A null stored gender leaves both the field and the gender value empty; otherwise the
        // stored value is shown as is, not the localized label.
        if(profile.gender != null){
            gender = profile.gender;
            genderField.setText(profile.gender);
        }
        // An empty or null birth date keeps the field's default text and the clear button in its
        // layout state.
        if(profile.birthdate != null && !profile.birthdate.equals("")) {
            birthDateField.setText(profile.birthdate);
            clearBirthDateButton.setVisibility(View.VISIBLE);
        }

        // Enabled but not focusable, so the username shows normally and cannot be typed into.
        usernameField.setEnabled(true);
        usernameField.setFocusable(false);

        emailField.setEnabled(true);
        emailField.setFocusable(true);
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                emailFieldFocused = hasFocus;
            }
        });

        // Not focusable, so a tap reaches onClick and opens the date picker instead of the
        // keyboard.
        birthDateField.setEnabled(true);
        birthDateField.setFocusable(false);

        genderField.setOnClickListener(this);
        genderField.setClickable(true);
        genderField.setFocusable(false);
        // Returning false lets the touch go on to normal handling, so the click listener still
        // opens the gender picker.
        genderField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        DroppyMenuPopup.Builder menuBuilder = new DroppyMenuPopup.Builder(this, genderField);
        menuBuilder.addMenuItem(new com.shehabic.droppy.DroppyMenuSeparator());
        menuBuilder.addMenuItem(new com.shehabic.droppy.DroppyMenuItem(getString(R.string.sign_up_gender_male)));
        menuBuilder.addMenuItem(new com.shehabic.droppy.DroppyMenuItem(getString(R.string.sign_up_gender_female)));
        menuBuilder.addMenuItem(new com.shehabic.droppy.DroppyMenuItem(getString(R.string.sign_up_gender_unspecified)));
        menuBuilder.setOnClick(new com.shehabic.droppy.DroppyClickCallbackInterface() {
            @Override
            public void call(View v, int position) {

                // Position 0 and 1 map to "male" and "female"; any other position clears the
                // gender to "".
                if (position == 0) {
                    gender = "male";
                    genderField.setText(getString(R.string.sign_up_gender_male));
                } else if (position == 1) {
                    gender = "female";
                    genderField.setText(getString(R.string.sign_up_gender_female));
                } else {
                    gender = "";
                    genderField.setText(getString(R.string.sign_up_gender_unspecified));
                }
            }
        });
        // Built once here; onClick only shows this same popup.
        genderPicker = menuBuilder.build();

        birthDateField.setOnClickListener(this);

        profileImage.setOnClickListener(this);
        editPhotoButton.setOnClickListener(this);
        changePasswordButton.setOnClickListener(this);
        clearBirthDateButton.setOnClickListener(this);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();

        // Without this removal the listener would still be held by the view tree after the
        // activity is destroyed.
        if (rootLayoutListenerAdded && rootLayout != null) {
            //noinspection deprecation
            rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardLayoutListener);
        }

    }

    @Override
    public void onClick(View view) {
        if(view == genderField){
            genderPicker.show();
        } else if(view == changePasswordButton){
            startActivity(new Intent(this, ChangePasswordActivity.class));
        } else if(view == birthDateField){
            // Only month and day come from today; the year is fixed below.
            Date date = new Date();
            ContextWrapper themeContext = EditProfileActivity.this;
            if(isSamsungLollipop()){
                themeContext = new ContextThemeWrapper(EditProfileActivity.this, android.R.style.Theme_Holo_Light_Dialog);
            }
            DatePickerDialog dialog = new DatePickerDialog(themeContext, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    birthYear = year;
                    // DatePicker months are 0-based. Picking 5 March 2000 gives month 2, so
                    // birthMonth is 3 and the field shows "2000-3-5" with no zero padding.
                    birthMonth = month + 1;
                    birthDay = dayOfMonth;

                    birthDateField.setText(year + "-" + (month + 1) + "-" + dayOfMonth);
                    clearBirthDateButton.setVisibility(View.VISIBLE);
                    birthDateCleared = false;
                }
            }, 1995, date.getMonth(), date.getDate());
            dialog.show();
        } else if(view == editPhotoButton || view == profileImage){
            // Both the photo and its button go through the permission helper before any photo
            // source is opened.
            EditProfilePermissions.requestMediaPermissions(this);
        } else if(view == clearBirthDateButton){
            // Resets the field to its prompt text and zeroes the date, so saveProfile sends
            // delete_birthdate instead of date fields.
            birthDateField.setText(getString(R.string.edit_birthdate));
            clearBirthDateButton.setVisibility(View.GONE);

            birthDateCleared = true;
            birthYear = 0;
            birthMonth = 0;
            birthDay = 0;
        }
    }

    public void showPhotoOptions(){
        // The flag tells the dialog whether a picture exists; choice 0 is camera, 1 gallery and 2
        // removal.
        DialogManager.getInstance().showPhotoSourceDialog(this, profile.small_picture != null, new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                if (which == 0) {
                    openCamera();
                } else if (which == 1) {
                    openGallery();
                } else if (which == 2) {
                    // The placeholder is shown right away, without waiting for the removal call,
                    // which gets no listener.
                    new ScorpApi().removeProfilePicture(EditProfileActivity.this, null);
                    profileImage.setImageResource(R.drawable.profile_dummy);
                }
            }
        });
    }
    private void openGallery() {
        // GET_CONTENT is the main chooser intent and the media-store PICK is added as an extra
        // choice; both return through REQUEST_CODE_GALLERY.
        Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        photoPickerIntent.setType("image/*");

        Intent target = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        target.setType("image/*");


        Intent chooserIntent = Intent.createChooser(photoPickerIntent, getString(R.string.select_photo));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{target});

        startActivityForResult(chooserIntent, REQUEST_CODE_GALLERY);
    }

    private void openCamera() {
        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        // The camera writes to one fixed file in the public Pictures folder; before API 21 a plain
        // file Uri is passed, later a FileProvider content Uri with the package name plus
        // ".provider".
        Uri storageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", new File(path, "CameraContentDemo.jpeg"));
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? Uri.fromFile(new File(path, "CameraContentDemo.jpeg")) : storageUri);

        startActivityForResult(cameraIntent, REQUEST_CODE_CAMERA);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results do nothing, so the current picture and bitmaps stay as they
        // were.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_GALLERY) {
                if(data != null) {
                    Crashlytics.log(Log.ERROR, "EDITPROFILE", "Galery Result");
                    // A gallery result without data shows an error toast; otherwise its Uri goes
                    // to the crop screen.
                    Uri fileUri = data.getData();
                    startCropFromUri(fileUri);
                } else {
                    Toast.makeText(EditProfileActivity.this, R.string.error_warning, Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == REQUEST_CODE_CAMERA) {
                Crashlytics.log(Log.ERROR, "EDITPROFILE", "Camera Result");
                // The camera result carries no Uri here; the photo is read from the same fixed
                // path openCamera gave.
                File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                File newFile = new File(path, "CameraContentDemo.jpeg");
                Crashlytics.log(Log.ERROR, "EDITPROFILE", "Camera Result" + newFile.getAbsolutePath());
                Intent cropIntent = new Intent(EditProfileActivity.this, CropActivity.class);
                cropIntent.putExtra("path", newFile.getAbsolutePath());

                try {
                    ExifInterface exif = new ExifInterface(newFile.getAbsolutePath());
                    // A missing orientation tag defaults to 1, which leaves angle at 0 and the
                    // image unrotated.
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

                    int angle = 0;

                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                        angle = 90;
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                        angle = 180;
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                        // A 270 degree orientation is rotated by -90, which turns the image the
                        // same way.
                        angle = -90;
                    }


                    Bitmap bmp;

                    {
                        BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
                        bmpOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

                        bmp = BitmapFactory.decodeFile(newFile.getAbsolutePath(), bmpOptions);

                        {
                            Matrix mat = new Matrix();
                            mat.postRotate(angle);

                            Bitmap scaleBmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth(), bmp.getHeight(), true);
                            // The pixels are rotated and the file is rewritten as JPEG at quality
                            // 100, so the crop screen gets an upright image with no need to read
                            // EXIF.
                            Bitmap rotate = Bitmap.createBitmap(scaleBmp, 0, 0, scaleBmp.getWidth(), scaleBmp.getHeight(), mat, true);

                            FileOutputStream out = new FileOutputStream(newFile.getAbsolutePath());

                            rotate.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            out.close();
                            rotate.recycle();
                            bmp.recycle();

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The crop intent was filled before the rotation, but it holds only the path, so
                // it sees the rewritten file.
                startActivityForResult(cropIntent, REQUEST_CODE_CROP);
            } else if (requestCode == REQUEST_CODE_CROP) {
                    loadCroppedImage();
            }
        }
    }

    private void loadCroppedImage(){
        Crashlytics.log(Log.ERROR, "EDITPROFILE", "Cropped Image");
        fullBitmap = null;
        FileInputStream inputStream;
        try {
            // Reads the private app file bitmap.png after a crop result; if reading or decoding
            // fails, fullBitmap stays null and the toast below shows.
            inputStream = openFileInput("bitmap.png");
            fullBitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (fullBitmap == null) {
            // Clearing smallBitmap too means a failed crop does not upload an older picture.
            smallBitmap = null;
            Toast.makeText(EditProfileActivity.this, R.string.error_warning, Toast.LENGTH_SHORT).show();
            return;
        }

        // The small copy is always 187 by 187, whatever the crop's shape; fullBitmap keeps the
        // cropped size.
        smallBitmap = Bitmap.createScaledBitmap(fullBitmap, 187, 187, true);

        profileImage.setImageBitmap(smallBitmap);
    }

    private void startCropFromUri( Uri fileUri){
        // When no file path can be found for the Uri, the Uri string is passed under uriPath
        // instead of path.
        String path = Utils.getPathFromUri(EditProfileActivity.this, fileUri);

        Intent cropIntent = new Intent(EditProfileActivity.this, CropActivity.class);
        if(path == null){
            cropIntent.putExtra("uriPath", fileUri.toString());
        } else {
            cropIntent.putExtra("path", path);
        }
        startActivityForResult(cropIntent, REQUEST_CODE_CROP);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_profile, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu item is matched by its title text, not its id.
        if(item.getTitle().equals(getString(R.string.menu_item_edit_save))){
            try {
                saveProfile();
            } catch (JSONException e) {
                // A JSON error while building the request is only printed, so nothing is sent.
                e.printStackTrace();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private void saveProfile() throws JSONException {
        // An empty e-mail passes; an invalid one restores the saved address and stops the save.
        if(!emailField.getText().toString().trim().isEmpty()){
            if(!Utils.getInstance().isValidEmail(emailField.getText().toString())){
                DialogManager.getInstance().showMessageDialog(R.string.warning, "Check email and try again", EditProfileActivity.this);
                emailField.setText(profile.user.email);
                return;
            }
        }
        JSONObject parameters = new JSONObject();
        // A picked date wins; the delete flag is sent only when no date was picked since the
        // clear.
        if(birthYear != 0){
            parameters.put("day", birthDay);
            parameters.put("year", birthYear);
            parameters.put("month", birthMonth);

        } else if(birthDateCleared){
            parameters.put("delete_birthdate", true);
        }
        // All text fields are sent as they stand, including empty strings; gender holds the raw
        // value, not the label.
        parameters.put("first_name", nameField.getText().toString());
        parameters.put("gender", gender);
        parameters.put("last_name", surnameField.getText().toString());
        parameters.put("info", bioField.getText().toString());
        parameters.put("phone_number", phoneField.getText().toString());
        parameters.put("website", websiteField.getText().toString());
        parameters.put("email", emailField.getText().toString());

        ScorpApi api = new ScorpApi();
        // This activity is the listener, so success continues in onProfileUpdated.
        api.updateProfile(this, this, parameters);
    }

    @Override
    public void onProfileUpdated() {
        // The profile is fetched again by the stored user id and saved locally before any picture
        // upload starts.
        new ScorpApi().getProfile(this, Scorp.getInstance().getWelcomeResponse(this).user_id,
                new ScorpApi.ProfileListener() {
                    @Override
                    public void onProfileLoaded(Profile profile) {
                        Scorp.getInstance().saveProfile(profile, EditProfileActivity.this);
                        Scorp.getInstance().shouldUpdateProfile = true;
                        uploadPictures();
                    }
                });
    }

    private void uploadPictures() {
        try {
            // Both bitmaps are written as JPEG files first; the upload sends the files, not the
            // bitmaps.
            if(smallBitmap != null) {
                File smallFile = Utils.getInstance().saveBitmapAsJpeg(EditProfileActivity.this, smallBitmap, "small_picture");
                File bigFile = Utils.getInstance().saveBitmapAsJpeg(EditProfileActivity.this, fullBitmap, "profile_picture");
                // A new queue is made for this one request and stopped in both the success and
                // error callbacks.
                final RequestQueue requestQueue = Volley.newRequestQueue(this);


                com.android.volley.request.SimpleMultiPartRequest smallRequest = new com.android.volley.request.SimpleMultiPartRequest(Request.Method.POST, RequestManager.ServerBaseURL + "/v1/user/profile_picture/upload/", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogManager.getInstance().logDebug("UPLOAD", "Success");
                        requestQueue.stop();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogManager.getInstance().logDebug("UPLOAD", "failed");
                        requestQueue.stop();
                        error.printStackTrace();
                        try {
                            // Errors during reporting or the toast are swallowed so the error
                            // callback itself never throws.
                            SentryHelper.getInstance().report(ScorpApplication.getInstance().getAppContext(), SentryHelper.LogType.TYPE_WARNING,
                                    "EDITPROFILE_PIC_UPLOAD_FAILED", error, "EDITPROFILE", null);
                            Toast.makeText(ScorpApplication.getInstance().getAppContext(), getString(R.string.error_warning), Toast.LENGTH_LONG).show();
                        } catch (Exception ignored) {
                        }
                    }
                });
                smallRequest.setOnProgressListener(new com.android.volley.request.MultiPartRequest.ProgressListener() {
                    @Override
                    public void onProgress(long transferredBytes, long totalSize) {
                        LogManager.getInstance().logDebug("UPLOAD", totalSize + "");
                    }
                });
                smallRequest.setFixedStreamingMode(true);
                smallRequest.addFile("small_picture", smallFile.getAbsolutePath());
                // One request carries both sizes, under the fields small_picture and
                // profile_picture.
                smallRequest.addFile("profile_picture", bigFile.getAbsolutePath());

                smallRequest.setHeaders(RequestManager.getInstance(this).getHeaders(true, this));

                requestQueue.add(smallRequest);

                requestQueue.start();
            } else {
                // With no new picture the screen closes right after the profile is saved.
                finish();
            }
        } catch (Exception ignored){

        }
    }

    @Override
    public String getCrashlyticsName() {
        return "EDIT_PROFILE_ACTIVITY";
    }

    /**
     * Shows the camera permission message and passes the user's choice back to the pending
     * permission request.
     */
    public void showCameraPermissionRationale(permissions.dispatcher.PermissionRequest callback) {
        showPermissionRationale(R.string.permission_camera_warning, callback);
    }

    private void showPermissionRationale(@StringRes int messageResId, final permissions.dispatcher.PermissionRequest callback) {
        // Not cancelable, so the dialog closes only through OK (proceed) or Cancel (cancel).
        new AlertDialog.Builder(this)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialogInterface, int i) {
                        callback.proceed();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialogInterface, int i) {
                        callback.cancel();
                    }
                })
                .setCancelable(false)
                .setMessage(messageResId)
                .show();
    }

    /**
     * Shown when the permission can no longer be requested in the app; the positive button opens
     * this app's system details page, built from a package: Uri.
     */
    void showPermissionSettingsDialog(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.warning));
        alertDialog.setMessage(getString(R.string.permission_camera_not_show_warning));
        alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.setPositiveButton(getString(R.string.permission_settings), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent();
                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(i);
            }
        });
        alertDialog.show();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The results are handed to the permission helper together with the request code.
        EditProfilePermissions.onMediaPermissionResult(this, requestCode, grantResults);
    }
}
