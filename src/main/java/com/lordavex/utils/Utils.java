package com.lordavex.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.text.format.DateUtils;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.lordavex.R;
import com.lordavex.ScorpApplication;
import com.lordavex.adapters.FeedAdapter;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.RoundingMode;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

public class Utils {

    private static Utils ourInstance = new Utils();
    private static final Random random = new Random();

    /**
     * Placeholder backgrounds of user pictures, taken in turn by list position.
     */
    private static final int[] USER_IMAGE_BACKGROUNDS = new int[]{
            R.color.red_orange, R.color.emerald, R.color.dark_tangerine, R.color.facebook_blue, R.color.fair_pink
    };

    private static final int MIN_USERNAME_LENGTH = 3;
    private static final int MIN_PASSWORD_LENGTH = 6;

    public static Utils getInstance() {
        return ourInstance;
    }

    private Utils() {
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * "WIFI", or the mobile network's subtype name (for example "LTE"); "?" when there is no
     * connection or the type has no name.
     */
    public String getNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            return "?";
        }
        String type = networkInfo.getType() == ConnectivityManager.TYPE_MOBILE ? networkInfo.getSubtypeName() : networkInfo.getTypeName();
        return type == null || type.isEmpty() ? "?" : type;
    }

    /**
     * 999 stays "999", 1234 gives "1.2K", 2500000 gives "2.5M". Digits past the first decimal are
     * cut, not rounded.
     */
    public static String formatCompactNumber(int number) {
        DecimalFormat format = new DecimalFormat("#.#");
        format.setRoundingMode(RoundingMode.DOWN);
        if (Math.abs(number) < 1000) {
            return String.valueOf(number);
        } else if (Math.abs(number) < 1000000) {
            return format.format(number / 1000.0) + "K";
        } else if (Math.abs(number) < 1000000000) {
            return format.format(number / 1000000.0) + "M";
        }
        return format.format(number / 1000000000.0) + "B";
    }

    /**
     * 1234567 gives "1,234,567".
     */
    public static String formatWithCommas(int number) {
        return NumberFormat.getNumberInstance(Locale.US).format(number);
    }

    /**
     * Elapsed seconds as a relative time, for example "5 minutes ago".
     */
    public CharSequence formatElapsedTime(long elapsedSeconds, Context context) {
        long now = System.currentTimeMillis();
        return DateUtils.getRelativeTimeSpanString(now - elapsedSeconds * 1000, now, DateUtils.MINUTE_IN_MILLIS);
    }

    /**
     * length random lowercase letters.
     */
    public static String randomLetters(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append((char) ('a' + random.nextInt(26)));
        }
        return builder.toString();
    }

    /**
     * A random number from min to max, both included.
     */
    public int randomInRange(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    public static void tintButton(Button button, ColorStateList tint) {
        ViewCompat.setBackgroundTintList(button, tint);
    }

    /**
     * Lowers the touched view's alpha while it is pressed. The touch is not consumed, so clicks
     * still arrive.
     */
    public static View.OnTouchListener createDefaultTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.setAlpha(0.5f);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        view.setAlpha(1f);
                        break;
                }
                return false;
            }
        };
    }

    /**
     * Username input as the server takes it: lowercase, accents and the dot of a dotless i dropped
     * (so Turkish letters become a-z), and only letters a-z, digits, dots and underscores kept.
     * May be empty.
     */
    public static CharSequence convertUsername(Context context, CharSequence input) {
        String text = input.toString().replace('\u0131', 'i').toLowerCase(Locale.ENGLISH);
        text = Normalizer.normalize(text, Normalizer.Form.NFD);
        return text.replaceAll("[^a-z0-9._]", "");
    }

    /**
     * Where a mention such as "@ann" stands in a caption: the first occurrence that ends a word,
     * so "@ann" is not found inside "@anna", else the first occurrence, or -1.
     */
    public int findMention(String text, String name) {
        int index = text.indexOf(name);
        while (index != -1) {
            int end = index + name.length();
            if (end == text.length() || Character.isWhitespace(text.charAt(end)))
                return index;
            index = text.indexOf(name, index + 1);
        }
        return text.indexOf(name);
    }

    public boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public boolean isUsernameLongEnough(String username) {
        return username != null && username.length() >= MIN_USERNAME_LENGTH;
    }

    public boolean isPasswordLongEnough(String password) {
        return password != null && password.length() >= MIN_PASSWORD_LENGTH;
    }

    /**
     * The access grant as the sign-up request sends it: its SHA-256 digest in lowercase hex.
     */
    public String encrypt(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Query string ("?a=1&b=x") of a JSON map such as a paging meta. The entries of a nested
     * object (for example the "next" cursor) are sent as parameters of their own; null values
     * are left out. Returns null when no parameter is left, so no page is requested.
     */
    public String mapToQueryString(JSONObject map) {
        StringBuilder query = new StringBuilder();
        try {
            appendQueryParameters(query, map);
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        return query.length() == 0 ? null : query.toString();
    }

    private void appendQueryParameters(StringBuilder query, JSONObject map) throws JSONException, UnsupportedEncodingException {
        Iterator<String> keys = map.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = map.get(key);
            if (value instanceof JSONObject) {
                appendQueryParameters(query, (JSONObject) value);
            } else if (value != JSONObject.NULL) {
                query.append(query.length() == 0 ? "?" : "&");
                query.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
            }
        }
    }

    /**
     * Parameters of the URL's query, each name with its values in order.
     */
    public static Map<String, List<String>> parseQueryParams(URL url) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        String query = url.getQuery();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int index = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(index > 0 ? pair.substring(0, index) : pair, "UTF-8");
                String value = index > 0 ? URLDecoder.decode(pair.substring(index + 1), "UTF-8") : null;
                if (!params.containsKey(key)) {
                    params.put(key, new ArrayList<String>());
                }
                params.get(key).add(value);
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return params;
    }

    /**
     * The device's language and country as a JSON object, for example
     * {"language":"en","country":"US"}; with withTimeZone also its time zone id and UTC offset in
     * seconds.
     */
    public static String getRegionInfo(boolean withTimeZone) {
        JSONObject region = new JSONObject();
        try {
            Locale locale = Locale.getDefault();
            region.put("language", locale.getLanguage());
            region.put("country", locale.getCountry());
            if (withTimeZone) {
                TimeZone timeZone = TimeZone.getDefault();
                region.put("timezone", timeZone.getID());
                region.put("utc_offset", timeZone.getOffset(System.currentTimeMillis()) / 1000);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return region.toString();
    }

    /**
     * Code of the feed a screen was opened from: the feed type's position in FeedType times 100
     * plus the subtype, for example FEED_TOPIC_DETAIL with 11 gives 111. -1 without a type.
     */
    public static int getFeedCode(FeedAdapter.FeedType type, int subType) {
        if (type == null) {
            return -1;
        }
        return type.ordinal() * 100 + subType;
    }

    /**
     * "Manufacturer Model", or only the model when it already starts with the manufacturer.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase(Locale.ENGLISH).startsWith(manufacturer.toLowerCase(Locale.ENGLISH))) {
            return model;
        }
        return manufacturer + " " + model;
    }

    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the package's store page in the store app, or in the browser when there is no store.
     */
    public static void openAppPage(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            context.startActivity(intent);
        }
    }

    /**
     * Opens this app's store page, where it can be rated.
     */
    public static void rateApp(Context context) {
        openAppPage(context, context.getPackageName());
    }

    /**
     * True when the app runs as a debuggable build.
     */
    public boolean isDebugSigned(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Master switch of TestConfigurations: on only in debuggable builds.
     */
    public boolean isEnabled() {
        ScorpApplication application = ScorpApplication.getInstance();
        return application != null && isDebugSigned(application);
    }

    public int dpToPx(float dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public int getUserImageResource(int position) {
        return USER_IMAGE_BACKGROUNDS[Math.abs(position) % USER_IMAGE_BACKGROUNDS.length];
    }

    public void hideKeyboard(Fragment fragment) {
        if (fragment.getActivity() == null) {
            return;
        }
        View view = fragment.getActivity().getCurrentFocus();
        if (view == null) {
            view = fragment.getView();
        }
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * File path of a file or media-store uri; null when the uri has none.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * Folder of shared, downloaded and recorded videos; every recording session has its own
     * folder inside it.
     */
    public String getVideosDirectory(Context context) {
        File directory = new File(context.getFilesDir(), "videos");
        directory.mkdirs();
        return directory.getAbsolutePath();
    }

    /**
     * Creates, when needed, and returns the folder of one recording session.
     */
    public String createVideoFolder(Context context, String sessionId) {
        File folder = new File(getVideosDirectory(context), sessionId);
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    /**
     * Deletes every file of every recording session.
     */
    public void clearVideoDirectory(Context context) {
        File[] files = new File(getVideosDirectory(context)).listFiles();
        if (files != null) {
            for (File file : files) {
                deleteRecursively(file);
            }
        }
    }

    /**
     * Working folder of the single-session recorder (output.mp4, compressed.mp4, thumbnail.jpg).
     */
    public String getVideoDirectory(Context context) {
        File directory = new File(context.getFilesDir(), "video");
        directory.mkdirs();
        return directory.getAbsolutePath();
    }

    public static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    public static void copyFile(File source, File destination) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(destination);
            try {
                byte[] buffer = new byte[8192];
                int length;
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Writes the bitmap as a PNG to path. Returns path, or null when it could not be written.
     */
    public static String saveBitmapAsPng(Bitmap bitmap, String path) {
        try {
            FileOutputStream out = new FileOutputStream(path);
            boolean written;
            try {
                written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            return written ? path : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the bitmap as name.jpg in the app's cache folder, replacing an earlier file of that
     * name. Returns the file, or null when it could not be written.
     */
    public File saveBitmapAsJpeg(Context context, Bitmap bitmap, String name) {
        File file = new File(context.getCacheDir(), name + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            boolean written;
            try {
                written = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            return written ? file : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A copy whose longer side is maxSize px, with the same aspect ratio.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxSize, boolean filter) {
        float ratio = (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
        int width = Math.max(1, Math.round(bitmap.getWidth() * ratio));
        int height = Math.max(1, Math.round(bitmap.getHeight() * ratio));
        return Bitmap.createScaledBitmap(bitmap, width, height, filter);
    }

    /**
     * A blurred copy: the bitmap is shrunk by radius and stretched back with filtering.
     */
    public Bitmap blurBitmap(Context context, Bitmap bitmap, float radius) {
        int width = Math.max(1, Math.round(bitmap.getWidth() / radius));
        int height = Math.max(1, Math.round(bitmap.getHeight() / radius));
        Bitmap small = Bitmap.createScaledBitmap(bitmap, width, height, true);
        return Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), true);
    }
}
