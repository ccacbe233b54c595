/*
 * Runs a two-step sign-up screen: an email step, then a step for full name, password and an
 * optional profile picture. The email is checked locally and then by a server call, and the info
 * step chains a server full-name check and then a password check. Only when both report valid does
 * submitSignUpInfo fetch username suggestions and replace this fragment with
 * CreateUsernameType1Fragment. A picture comes from the camera or gallery, goes through
 * CropActivity via onActivityResult, and is kept as two JPEG files in fields. All handlers rely on
 * the view fields that bindViews sets during onCreateView.
 */
package com.lordavex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lordavex.BaseFragment;
import com.lordavex.R;
import com.lordavex.activities.CropActivity;
import com.lordavex.activities.LoginActivityType1;
import com.lordavex.fragments.screens.TabScreen;
import com.lordavex.network.ScorpApi;
import com.lordavex.utils.AnalyticsHelper;
import com.lordavex.utils.DialogManager;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.Navigator;
import com.lordavex.utils.TestConfigurations;
import com.lordavex.utils.Utils;
import com.lordavex.views.CircleImageViewFromImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import permissions.dispatcher.PermissionRequest;

/**
 * Serves as the click listener for both Next buttons and the profile image, and onClick tells them
 * apart by view id.
 */
public class SignUpFragment2 extends BaseFragment implements View.OnClickListener {

    /**
     * The visibility of these two containers is the step state. Exactly one is visible at a time,
     * and isInfoShown reads infoContainer to report which.
     */
    private LinearLayout emailContainer;
    private LinearLayout infoContainer;

    /**
     * Despite its name, this layout shows the email step's errors. They are set from the email
     * check response and cleared whenever the email text changes.
     */
    private TextInputLayout infoTextInputLayout;
    private TextInputLayout fullNameInputLayout;
    private TextInputLayout passwordInputLayout;

    private EditText emailEditText;
    private EditText firstNameEditText;
    private EditText passwordEditText;

    private Button emailNextButton;
    private Button infoNextButton;

    private ViewGroup parentContainer;

    private com.lordavex.views.CircleImageViewFromImageView profileImageView;

    private InputMethodManager inputMethodManager;

    public static boolean signUpInProgress = false;

    private TabScreen signUpCallbacks;

    /**
     * Both stay null until a crop result is loaded. submitSignUpInfo then passes null paths, so a
     * sign-up without a picture is allowed.
     */
    private File smallPictureFile;
    private File profilePictureFile;

    private LinearLayout rootView;

    /**
     * Request codes that onActivityResult uses to tell gallery, crop and camera results apart.
     * They must stay distinct from one another.
     */
    private static int pickImageRequestCode = 90;
    private static int cropImageRequestCode = 91;
    private static int cameraRequestCode = 92;

    /**
     * Stores the container and callbacks directly on the new instance's fields rather than in an
     * arguments Bundle.
     */
    public static SignUpFragment2 newInstance(final ViewGroup parentContainer, TabScreen signUpCallbacks) {

        SignUpFragment2 fragment = new SignUpFragment2();
        fragment.parentContainer = parentContainer;
        fragment.signUpCallbacks = signUpCallbacks;

        return fragment;
    }

    /**
     * Looks up every view and wires its listeners. It must run before any click, editor or result
     * handler touches these fields.
     */
    private void bindViews(View rootView) {
        infoTextInputLayout = (TextInputLayout) rootView.findViewById(R.id.sign_up_info_textinputlayout);
        emailContainer = (LinearLayout) rootView.findViewById(R.id.sign_up_email_container);
        emailEditText = (EditText) rootView.findViewById(R.id.sign_up_edit_email);
        emailEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Pressing Enter on a hardware key or the IME Done action takes the same path as
                // tapping Next. Returning false still lets the default editor action run.
                if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                    emailNextButton.performClick();
                }
                return false;
            }
        });
        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit hides the previous server or validation error, so a stale message does
                // not stay under the field while the user corrects it.
                if (infoTextInputLayout != null) {
                    infoTextInputLayout.setErrorEnabled(false);
                    infoTextInputLayout.setError(null);
                }
            }
        });
        emailNextButton = (Button) rootView.findViewById(R.id.sign_up_email_next_button);
        emailNextButton.setOnClickListener(this);

        infoContainer = (LinearLayout) rootView.findViewById(R.id.sign_up_info_container);
        profileImageView = (com.lordavex.views.CircleImageViewFromImageView) rootView.findViewById(R.id.sign_up_info_imageview);
        firstNameEditText = (EditText) rootView.findViewById(R.id.sign_up_info_firstname);
        passwordEditText = (EditText) rootView.findViewById(R.id.sign_up_info_password);
        passwordEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                    infoNextButton.performClick();
                }
                return false;
            }
        });

        // The layout is looked up before its watcher is attached, so the watcher's null check only
        // matters if binding order changes.
        fullNameInputLayout = (TextInputLayout) rootView.findViewById(R.id.fullanme_info_textinputlayout);
        firstNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing in the name field clears the full-name error left by the last Next press.
                if (fullNameInputLayout != null) {
                    fullNameInputLayout.setErrorEnabled(false);
                    fullNameInputLayout.setError(null);
                }
            }
        });
        passwordInputLayout = (TextInputLayout) rootView.findViewById(R.id.password_info_textinputlayout);
        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing in the password field clears the password error left by the last Next
                // press.
                if (passwordInputLayout != null) {
                    passwordInputLayout.setErrorEnabled(false);
                    passwordInputLayout.setError(null);
                }
            }
        });

        infoNextButton = (Button) rootView.findViewById(R.id.sign_up_info_next_button);
        infoNextButton.setOnClickListener(this);

        // The image view goes through onClick like the buttons, and the shared touch listener from
        // Utils gives it its pressed feedback.
        profileImageView.setOnClickListener(this);
        profileImageView.setOnTouchListener(Utils.createDefaultTouchListener());
    }

    /**
     * Logs the page-open analytics event, inflates the layout and binds views. It then defers
     * choosing the starting step until after layout.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup parent, Bundle savedInstanceState) {

        AnalyticsHelper.getInstance().logEventWithUserType(getActivity(), AnalyticsHelper.SU_SIGN_UP_EMAIL_PAGE_OPEN, null);

        LogManager.getInstance().logCrash(getLogTag(), "ON_CREATE_VIEW", getContext());

        View rootView = inflater.inflate(R.layout.fragment_sign_up_type1, null);
        this.rootView = (LinearLayout) rootView.findViewById(R.id.rootView);
        View resultView = rootView.findViewById(R.id.rootView);
        // Adds 8dp of top and bottom padding, converted to pixels for the current screen density.
        resultView.setPadding(0, Utils.getInstance().dpToPx(8, getContext()), 0, Utils.getInstance().dpToPx(8, getContext()));

        bindViews(rootView);

        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Posting waits until the view is attached, so focus requests and the forced soft keyboard
        // take effect. isAdded skips the work if the fragment was removed meanwhile. If the email
        // already holds text, for example the test-mode fill just below, the screen jumps straight
        // to the info step with focus on the name field.
        emailEditText.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    if (emailEditText.getText().toString().isEmpty()) {
                        SignUpFragment2.this.rootView.setVisibility(View.VISIBLE);
                        emailEditText.requestFocus();
                        inputMethodManager.showSoftInput(emailEditText, InputMethodManager.SHOW_FORCED );
                    } else {
                        emailEditText.clearFocus();
                        showInfoStep();
                        SignUpFragment2.this.rootView.setVisibility(View.VISIBLE);
                        firstNameEditText.requestFocus();
                        inputMethodManager.showSoftInput(firstNameEditText, InputMethodManager.SHOW_FORCED );
                    }
                }
            }
        });

        //Fill with test value
        if (TestConfigurations.isOnNewSignUpTestMode()) {
            // Test mode fills random values, giving an email shaped like five letters, at sign,
            // five letters, dot com. Because this runs before the posted runnable, the screen
            // opens on the info step.
            emailEditText.setText(Utils.randomLetters(5) + "@" + Utils.randomLetters(5) + ".com");
            firstNameEditText.setText(Utils.randomLetters(7));
            passwordEditText.setText(Utils.randomLetters(7));
        }

        return rootView;
    }

    /**
     * Dispatches by view id: email Next validates and checks the email, info Next checks name then
     * password, and the image view starts the permission flow.
     */
    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.sign_up_email_next_button) {
            // The server is only asked after the local empty and format checks pass, so malformed
            // input never leaves the device.
            if (validateEmail()) {
                emailEditText.clearFocus();
                // The trimmed email is sent. A reply with valid true switches to the info step;
                // any other reply shows the server's error_message.
                new ScorpApi().checkEmail(getContext(), new ScorpApi.CheckUsernameListener() {
                    @Override
                    public void onCheckUsernameSuccess(JSONObject response) {
                        try {
                            // If the reply has no valid key, getBoolean throws and the outer catch
                            // clears the error instead of showing one.
                            if (response.getBoolean("valid") == true) {
                                infoTextInputLayout.setErrorEnabled(false);
                                infoTextInputLayout.setError(null);
                                emailContainer.setVisibility(View.GONE);
                                infoContainer.setVisibility(View.VISIBLE);
                                firstNameEditText.requestFocus();
                                // The keyboard is shown in a post after requestFocus, so it opens
                                // once the newly visible info container has laid out.
                                firstNameEditText.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        inputMethodManager.showSoftInput(firstNameEditText, InputMethodManager.SHOW_FORCED);
                                    }
                                });
                            } else {
                                try {
                                    infoTextInputLayout.setErrorEnabled(true);
                                    // A reply with valid false but no error_message clears the
                                    // error rather than showing an empty one.
                                    infoTextInputLayout.setError(response.getString("error_message"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    infoTextInputLayout.setErrorEnabled(false);
                                    infoTextInputLayout.setError(null);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            infoTextInputLayout.setErrorEnabled(false);
                            infoTextInputLayout.setError(null);
                        }
                    }

                    @Override
                    public void onCheckUsernameFailed(JSONObject response) {
                        try {
                            infoTextInputLayout.setErrorEnabled(true);
                            infoTextInputLayout.setError(response.getString("error_message"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, emailEditText.getText().toString().trim());
            }
        } else if (view.getId() == R.id.sign_up_info_next_button) {
            // Both trimmed fields must be non-empty, so whitespace-only input counts as empty. If
            // both are empty, the else-if chain reports only the full-name error.
            if (passwordEditText.getText().toString().trim().length() > 0 && firstNameEditText.getText().toString().trim().length() > 0)
            {
                // The HUD shown here must be dismissed on every end of the chained checks. Each
                // branch below that stops the chain dismisses it.
                DialogManager.getInstance().showHud(getActivity());
                new ScorpApi().checkFullName(getContext(), new ScorpApi.CheckUsernameListener() {
                    @Override
                    public void onCheckUsernameSuccess(JSONObject response) {
                        try {
                            if (response.getBoolean("valid") == true) {
                                fullNameInputLayout.setErrorEnabled(false);
                                fullNameInputLayout.setError(null);
                                // The password check starts only after the full name is reported
                                // valid, so at most one of the two requests is in flight at a
                                // time.
                                new ScorpApi().checkPassword(getContext(), new ScorpApi.CheckUsernameListener() {
                                    @Override
                                    public void onCheckUsernameSuccess(JSONObject response) {
                                        // Dismissing before parsing closes the HUD for every
                                        // outcome of this callback, including the parse failure
                                        // caught below.
                                        DialogManager.getInstance().dismissHud();
                                        try {
                                            if (response.getBoolean("valid") == true) {
                                                passwordInputLayout.setErrorEnabled(false);
                                                passwordInputLayout.setError(null);
                                                // Both checks passed, so the sign-up data moves on
                                                // to username suggestions.
                                                submitSignUpInfo();
                                            } else {
                                                try {
                                                    passwordInputLayout.setErrorEnabled(true);
                                                    passwordInputLayout.setError(response.getString("error_message"));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    passwordInputLayout.setErrorEnabled(false);
                                                    passwordInputLayout.setError(null);
                                                }
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            passwordInputLayout.setErrorEnabled(false);
                                            passwordInputLayout.setError(null);
                                        }
                                    }

                                    @Override
                                    public void onCheckUsernameFailed(JSONObject response) {

                                        // A failed password call dismisses the HUD and shows the
                                        // server message, falling back to logging if the message
                                        // is absent.
                                        DialogManager.getInstance().dismissHud();
                                        try {
                                            passwordInputLayout.setErrorEnabled(true);
                                            passwordInputLayout.setError(response.getString("error_message"));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, passwordEditText.getText().toString().trim());
                            } else {
                                // Name rejected: the password is not checked at all and only the
                                // name error is shown.
                                DialogManager.getInstance().dismissHud();
                                try {
                                    fullNameInputLayout.setErrorEnabled(true);
                                    fullNameInputLayout.setError(response.getString("error_message"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    fullNameInputLayout.setErrorEnabled(false);
                                    fullNameInputLayout.setError(null);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            DialogManager.getInstance().dismissHud();
                            fullNameInputLayout.setErrorEnabled(false);
                            fullNameInputLayout.setError(null);
                        }
                    }

                    @Override
                    public void onCheckUsernameFailed(JSONObject response) {

                        // A failed full-name call ends the chain here, so the HUD must close in
                        // this callback too.
                        DialogManager.getInstance().dismissHud();
                        try {
                            fullNameInputLayout.setErrorEnabled(true);
                            fullNameInputLayout.setError(response.getString("error_message"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    }, firstNameEditText.getText().toString().trim());
            }
            else if (firstNameEditText.getText().toString().trim().length() == 0) {
                // Reached only when the name is blank. The password may still be blank too, but
                // its error is not shown until the name is filled.
                fullNameInputLayout.setErrorEnabled(true);
                fullNameInputLayout.setError(this.getContext().getString(R.string.sign_up_fullname_error));
            }
            else if (passwordEditText.getText().toString().trim().length() == 0) {
                passwordInputLayout.setErrorEnabled(true);
                passwordInputLayout.setError(this.getContext().getString(R.string.validator_empty_password));
            }
        } else if (view.getId() == R.id.sign_up_info_imageview){
            // Tapping the picture hands this fragment to MediaPermissions.requestMediaPermissions
            // instead of opening a picker directly.
            MediaPermissions.requestMediaPermissions(this);
        }
    }

    @Override
    public void onResume() {
        // Casts the host to LoginActivityType1, so this fragment can only be hosted by that
        // activity without a ClassCastException.
        super.onResume();
        ((LoginActivityType1)getActivity()).setVideoHidden(true);
    }

    /**
     * True while the info step is on screen, read from the info container's visibility.
     */
    public boolean isInfoShown() {
        return infoContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * Switches back to the email step without clearing any field, so the entered name and password
     * remain if the user returns.
     */
    public void showEmailStep() {
        emailContainer.setVisibility(View.VISIBLE);
        infoContainer.setVisibility(View.GONE);
    }

    private void showInfoStep() {
        emailContainer.setVisibility(View.GONE);
        infoContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Returns false and shows an alert for an empty trimmed email or one that Utils.isValidEmail
     * rejects, logging a distinct analytics event for each case.
     */
    private boolean validateEmail() {
        String email = emailEditText.getText().toString().trim();
        if (email.equals("")) {
            AnalyticsHelper.getInstance().logEventWithUserType(getActivity(), AnalyticsHelper.SU_SIGN_UP_EMAIL_SIGN_UP_FAILED_EMPTY_EMAIL_INTERNAL, null);
            DialogManager.getInstance().showAlertDialog(R.string.warning, R.string.validator_empty_email, getActivity());
            return false;
        } else if (!Utils.getInstance().isValidEmail(email)) {
            AnalyticsHelper.getInstance().logEventWithUserType(getActivity(), AnalyticsHelper.SU_SIGN_UP_EMAIL_SIGN_UP_FAILED_INVALID_EMAIL_INTERNAL, null);
            DialogManager.getInstance().showAlertDialog(R.string.warning, R.string.validator_not_valid_email, getActivity());
            return false;
        }

        return true;
    }

    /**
     * Splits the full name at its last space: "Ana Maria Lopez" gives first "Ana Maria" and last
     * "Lopez", while "Cher" gives first "Cher" and an empty last name. With two spaces, as in "A
     * B", the first name keeps a trailing space ("A ") because only the last space is cut.
     */
    private void submitSignUpInfo(){
        String flName = firstNameEditText.getText().toString().trim();
        String firstName;
        if (flName.lastIndexOf(" ") != -1) {
            firstName = flName.substring(0, flName.lastIndexOf(" "));
        } else {
            firstName = flName;
        }
        String lastName = flName.lastIndexOf(" ") != -1 ? flName.substring(flName.lastIndexOf(" ") + 1) : "";
        // The split names and trimmed email are sent, and the response decides the username
        // choices on the next screen.
        new ScorpApi().fetchUsernameSuggestions(getContext(), firstName, lastName,
                emailEditText.getText().toString().trim(), new ScorpApi.GenericResponseListener() {

                    @Override
                    public void GenericResponseSuccess(String responseString) {
                        try {
                            JSONObject jsonObj = new JSONObject(responseString);
                            // Expects a username_suggestions array. Gson turns it into an
                            // ArrayList<String> via the anonymous TypeToken, which keeps the
                            // generic type at runtime.
                            JSONArray jsonArray = jsonObj.getJSONArray("username_suggestions");
                            Gson gson = new Gson();
                            ArrayList<String> myList = gson.fromJson(jsonArray.toString(),
                                    new TypeToken<ArrayList<String>>() {}.getType());
                            DialogManager.getInstance().dismissHud();

                            LoginActivityType1 activity = (LoginActivityType1) getActivity();
                            // Replaces this fragment in the host's fragmentContainer with a fade.
                            // The picture paths are null when no picture was cropped.
                            Navigator.getInstance().replaceFragment(getContext(),
                                    CreateUsernameType1Fragment.newInstance(myList, firstName, lastName,
                                            emailEditText.getText().toString().trim(), passwordEditText.getText().toString(),
                                            smallPictureFile != null ? smallPictureFile.getAbsolutePath() : null,
                                            profilePictureFile != null ? profilePictureFile.getAbsolutePath() : null),
                                    activity.fragmentContainer, Navigator.FragmentAnimation.FADE_OUT, true);
                        } catch (JSONException exc) {
                            exc.printStackTrace();
                        }
                    }

                    @Override
                    public void GenericResponseFailed() {}

                });
    }

    /**
     * Results that are not RESULT_OK, such as a cancelled picker, camera or crop, fall through and
     * are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed pickers, camera and crop results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            // A gallery pick arrives as a content or file Uri in data, which goes straight to
            // cropping.
            if (requestCode == pickImageRequestCode) {
                // If we are here, everything processed successfully and we have an Uri data
                Uri uri = data.getData();
                startCrop(uri);
            } else if (requestCode == cameraRequestCode) {
                // The photo is read from the same public Pictures file that openCamera passed as
                // EXTRA_OUTPUT, not from the result Intent. Both file names must stay identical.
                File f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                File mediaFile = new File(f, "CameraContentDemo.jpeg");
                Crashlytics.log(Log.ERROR, "EDITPROFILE", "Camera Result" + mediaFile.getAbsolutePath());
                Intent intent = new Intent(getContext(), CropActivity.class);
                intent.putExtra("path", mediaFile.getAbsolutePath());
                try {
                    ExifInterface ei = new ExifInterface(mediaFile.getAbsolutePath());
                    // Maps the EXIF orientation to degrees: ROTATE_90 gives 90, ROTATE_180 gives
                    // 180, ROTATE_270 gives 270, and any other tag, including a missing one,
                    // leaves 0.
                    int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    int rotationAngle = 0;
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                        rotationAngle = 90;
                    }
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                        rotationAngle = 180;
                    }
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                        rotationAngle = 270;
                    }

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap bitmap = BitmapFactory.decodeFile(mediaFile.getAbsolutePath(), options);
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotationAngle);
                    // Scaling to the bitmap's own width and height keeps its size. The next step
                    // then applies the rotation matrix.
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
                    // A 90 or 270 degree rotation swaps the dimensions, so a 4000x3000 capture
                    // becomes 3000x4000.
                    Bitmap rotatedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
                    // Overwrites the captured file with the upright JPEG at quality 100 so
                    // CropActivity reads it the right way up. If any step throws, the exception is
                    // only logged and cropping still starts on the unrotated file.
                    FileOutputStream out = new FileOutputStream(mediaFile.getAbsolutePath());
                    rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                    rotatedBitmap.recycle();
                    bitmap.recycle();
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
                startActivityForResult(intent, cropImageRequestCode);
            } else if (requestCode == cropImageRequestCode) {
                loadCroppedPicture();
            }
        }
    }

    /**
     * Decodes the app-private file bitmap.png after a crop returns OK, shows a thumbnail, and
     * saves both sizes for the later sign-up step.
     */
    private void loadCroppedPicture() {
        Bitmap profileBitmap = null;
        try {
            FileInputStream is = getContext().openFileInput("bitmap.png");
            profileBitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        // Fixed 187x187 thumbnail for the circular image view. The aspect ratio is not preserved,
        // so a non-square input is stretched.
        Bitmap smallBitmap = Bitmap.createScaledBitmap(profileBitmap, 187, 187, true);

        profileImageView.setImageBitmap(smallBitmap);

        // The saved files replace any from an earlier crop. Their absolute paths are what
        // submitSignUpInfo forwards.
        smallPictureFile = Utils.getInstance().saveBitmapAsJpeg(getContext(), smallBitmap, "small_picture");
        profilePictureFile = Utils.getInstance().saveBitmapAsJpeg(getContext(), profileBitmap, "profile_picture");
    }

    /**
     * Prefers a filesystem path under the path extra. When Utils cannot resolve the Uri to a path,
     * the Uri string goes under uriPath instead.
     */
    private void startCrop(Uri uri) {
        String selectedPath = Utils.getPathFromUri(getContext(), uri);
        Intent intent = new Intent(getContext(), CropActivity.class);
        if (selectedPath == null) {
            intent.putExtra("uriPath", uri.toString());
        } else {
            intent.putExtra("path", selectedPath);
        }
        startActivityForResult(intent, cropImageRequestCode);
    }

    /**
     * Offers a chooser built on ACTION_GET_CONTENT with the MediaStore ACTION_PICK intent added as
     * an extra initial choice. Both are limited to images and report under pickImageRequestCode.
     */
    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");

        Intent pick_intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pick_intent.setType("image/*");

        Intent chooserIntent = Intent.createChooser(intent, "Select Image");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { pick_intent });
        startActivityForResult(chooserIntent, pickImageRequestCode);
    }

    /*********** Camera Capture *********************/
    private void openCamera() {
        // Open Camera
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes to a fixed file in the public Pictures directory, exposed through
        // FileProvider. The authority packageName + ".provider" must match the provider declared
        // in the manifest, or getUriForFile throws.
        File f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(f, "CameraContentDemo.jpeg");

        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getContext(),getContext().getPackageName()+".provider",file));
        startActivityForResult(intent, cameraRequestCode);
    }


    /**
     * Item index 0 opens the camera and every other index opens the gallery, so the order of the
     * dialog's items matters.
     */
    public void showImagePicker() {
        DialogManager.getInstance().showPhotoSourceDialog(getContext(), false, new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                if (which == 0) {
                    openCamera();
                } else {
                    openGallery();
                }
            }
        });
    }

    /**
     * Shows a rationale dialog whose buttons resume or abandon the pending permission request.
     */
    public void requestCameraPermission(final PermissionRequest permissionCallback) {

        showPermissionRationale(R.string.permission_camera_warning, permissionCallback);
    }

    /**
     * Non-cancelable so the user must press one of the two buttons. This guarantees the
     * PermissionRequest receives either proceed or cancel.
     */
    private void showPermissionRationale(@StringRes int messageResId, final PermissionRequest permissionCallback) {
        new AlertDialog.Builder(getContext())
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialog, int which) {
                        permissionCallback.proceed();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialog, int which) {
                        permissionCallback.cancel();
                    }
                })
                .setCancelable(false)
                .setMessage(messageResId)
                .show();
    }

    /**
     * Used once the camera permission can no longer be requested. The positive button opens this
     * app's details page in system settings; Cancel only closes the dialog.
     */
    void showPermissionSettingsDialog() {
        Context context = getContext();
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.warning))
                .setMessage(context.getString(R.string.permission_camera_not_show_warning))
                .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(getString(R.string.permission_settings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                }).show();
    }

    /**
     * Forwards permission results to MediaPermissions.handlePermissionResult after the superclass
     * call.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MediaPermissions.handlePermissionResult(this, requestCode, grantResults);
    }

    /**
     * The tag written with the crash log entry in onCreateView.
     */
    @Override
    public String getLogTag() {
        return "SIGN_UP_FRAGMENT";
    }
}
