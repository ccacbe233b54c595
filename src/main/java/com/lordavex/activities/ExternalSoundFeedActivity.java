/*
 * Shows the feed for one sound. onCreate reads a sound parcelable from the intent and uses its id
 * to fetch the audio details from the API. On success it hands a freshly parsed copy of the sound
 * to a fragment, selects the landing tab the server returned, and places the fragment in the
 * container. It then reads the bottom bar ad type from the welcome response and loads either a
 * banner or a native ad. Each ad type first tries an alternate placement and falls back once to
 * the primary one on error. Recording goes through openStopMotionCamera, which checks for missing
 * permissions and an ongoing upload first; the permission result callback calls it again once
 * every permission is granted.
 */
package com.lordavex.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.NativeAd;
import com.google.gson.GsonBuilder;
import com.lordavex.R;
import com.lordavex.camera.StopMotionActivityWithCameraSwitch;
import com.lordavex.fragments.ExternalSoundFeedFragment;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.responsemodels.SoundCategoryDetail;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.Navigator;
import com.lordavex.utils.PermissionHandler;
import com.lordavex.utils.Scorp;
import com.lordavex.views.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * This activity is displaying the feed of an external sound loaded from the API
 *
 */
public class ExternalSoundFeedActivity extends BaseActivityWithProgress {

    /**
     * Id of the sound from the intent; it is the only key sent when requesting the sound's
     * details.
     */
    private int topicId;
    /**
     * Intent parcelable, kept so the permission result callback can reopen the camera with the
     * same sound.
     */
    public SoundCategoryDetail externalSound;
    /**
     * Set only inside the API success callback, so openStopMotionCamera needs that response to
     * have arrived before it can run.
     */
    private PermissionHandler permissionHandler;
    /**
     * Kept so showWarningDialog can skip creating a second dialog while one is still showing.
     */
    private AlertDialog warningDialog;
    /**
     * Current banner. Each loadBannerAd call destroys it and replaces it, and onDestroy destroys
     * it too.
     */
    private AdView bannerAd;
    /**
     * True from a native loadAd call until that ad's success or error callback. loadNativeAd
     * returns early while it is set, so repeated onResume calls don't stack requests.
     */
    private boolean nativeAdLoading = false;
    /**
     * Latest native ad. It is destroyed when loadNativeAd creates a new one and in onDestroy.
     */
    private NativeAd currentNativeAd;

    /**
     * Stays 0 when the welcome settings can't be read, which means no bottom ad is requested.
     */
    private int bottomBarAdType = 0; // 0 = nothing, 1 = Native, 2 = BannerAd

    /**
     * Tab index sent to the camera as extra "f". Stored so the permission callback can repeat the
     * same call.
     */
    private int landingTab = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the request because the success callback looks up the fragment
        // container and the ad views in it.
        setContentView(R.layout.activity_topic_detail);
        // An intent without extras throws here, before any request is made.
        externalSound = getIntent().getExtras().getParcelable("externalSound");
        this.topicId = externalSound.id;
        loadSoundFeed();
    }

    /**
     * Loads the sound details and shows them in a fragment, then sets up the bottom bar ad
     *
     */
    private void loadSoundFeed() {
        // The whole success path shares one catch: a missing "audio" or "landing_tab_enum" key, or
        // a Gson failure, ends in the same error toast and finish() as a failed request.
        new ScorpApi().getAudio(this, topicId, new ScorpApi.GenericResponseListener() {
            @Override
            public void GenericResponseSuccess(String result) {

                try {
                    JSONObject res = new JSONObject(result);
                    JSONObject audio = res.getJSONObject("audio");
                    int landing_tab = res.getInt("landing_tab_enum");

                    // The "audio" object is turned back into a string and parsed with Gson, so the
                    // fragment receives the server's data rather than the intent's parcelable.
                    ExternalSoundFeedFragment soundDetailFragment = ExternalSoundFeedFragment.newInstance(
                            new GsonBuilder().create().fromJson(audio.toString(), SoundCategoryDetail.class),
                            ExternalSoundFeedActivity.this);
                    // The tab is selected on the fragment before it is placed in the container.
                    soundDetailFragment.selectTab(landing_tab);
                    FrameLayout fragmentContainer = (FrameLayout) findViewById(R.id.fragmentContainer);

                    Navigator.getInstance().replaceFragment(ExternalSoundFeedActivity.this, soundDetailFragment,
                            fragmentContainer, Navigator.FragmentAnimation.FADE_OUT, false);

                    // Created after the fragment is placed, so it exists only once the details
                    // have loaded.
                    permissionHandler = new PermissionHandler(ExternalSoundFeedActivity.this);

                    try {
                        // Any missing link in the settings chain is swallowed and leaves the type
                        // at 0.
                        bottomBarAdType = Scorp.getInstance().getWelcomeResponse(ExternalSoundFeedActivity.this).settings.extra_options.ads.general_bottom_bar_ad_type;
                    } catch (Exception ignored) {
                    }
                    // The first bottom ad is requested here; later native ads (type 1) are
                    // requested from onResume.
                    if (bottomBarAdType == 2)
                        loadBannerAd(true);
                    else if (bottomBarAdType == 1)
                        loadNativeAd(true);

                } catch (Exception e) {
                    Toast.makeText(ExternalSoundFeedActivity.this, R.string.error_warning, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

            @Override
            public void GenericResponseFailed() {
                Toast.makeText(ExternalSoundFeedActivity.this, R.string.error_warning, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * Shows a banner in the bottom bar after hiding the native container. With alternatePart true
     * it uses the alternate placement, and an error retries once with false. The false call
     * doesn't retry, so one call makes at most two requests.
     */
    private void loadBannerAd(final Boolean alternatePart) {

        findViewById(R.id.rlt_native_containerView).setVisibility(View.GONE);

        // The old banner is destroyed before replacement so only one AdView is alive.
        if (bannerAd != null)
            bannerAd.destroy();
        bannerAd = new AdView(this, (alternatePart) ? "YOUR_BANNER_PLACEMENT_ID_ALTERNATE" : "YOUR_BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);

        // Add the ad view to your activity layout
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_container);
        // Clears the previous banner view so the container holds only the new one.
        adContainer.removeAllViews();
        adContainer.addView(bannerAd);

        // Set an ad listener to properly respond to different adView events
        bannerAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_container);
                if (adContainer != null)
                    adContainer.setVisibility(View.GONE);
                LogManager.getInstance().logDebug("adError", adError.getErrorCode() + " : " + adError.getErrorMessage());
                if (alternatePart)
                    loadBannerAd(false);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // The container becomes visible only once an ad has actually loaded.
                LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_container);
                if (adContainer != null)
                    adContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });

        // Request an ad
        bannerAd.loadAd();
    }

    /**
     * Requests a native ad for the bottom bar. The banner is hidden first, even when the call
     * returns early because a request is in flight. As with the banner, the alternate placement
     * goes first and an error falls back once to the primary one.
     */
    private void loadNativeAd(final Boolean alternatePart) {

        findViewById(R.id.banner_container).setVisibility(View.GONE);
        if (nativeAdLoading)
            return;

        final NativeAd nativeAd = new NativeAd(this, (alternatePart) ? "YOUR_NATIVE_PLACEMENT_ID_ALTERNATE" : "YOUR_NATIVE_PLACEMENT_ID");
        // The previous native ad is destroyed before the new one becomes current.
        if (currentNativeAd != null)
            currentNativeAd.destroy();
        currentNativeAd = nativeAd;

        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // Cleared before the fallback call, otherwise loadNativeAd(false) would return at
                // once.
                nativeAdLoading = false;
                LogManager.getInstance().logDebug("adError", adError.getErrorCode() + " : " + adError.getErrorMessage());
                if (!isFinishing() && !isDestroyed())
                    findViewById(R.id.rlt_native_containerView).setVisibility(View.GONE);
                if (alternatePart)
                    loadNativeAd(false);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                nativeAdLoading = false;
                // An ad other than the one this listener was made for, or one arriving while the
                // activity closes, isn't shown. The container is hidden only while the activity is
                // alive, so views aren't touched after it is destroyed.
                if (ad != nativeAd || isFinishing() || isDestroyed()) {
                    if (!isFinishing() && !isDestroyed())
                        findViewById(R.id.rlt_native_containerView).setVisibility(View.GONE);
                } else {
                    populateNativeAd(nativeAd);
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });

        // Request ad
        nativeAd.loadAd();
        // Set after loadAd; both callbacks reset it.
        nativeAdLoading = true;
    }

    /**
     * Fills the native container with the ad's icon, title, AdChoices view and call-to-action
     * text. It then registers the clickable views with the ad and shows the container.
     */
    private void populateNativeAd(NativeAd nativeAd) {
        RelativeLayout nativeAdContainer = (RelativeLayout) findViewById(R.id.rlt_native_containerView);
        CircleImageView nativeAdIcon = (CircleImageView) findViewById(R.id.imgAdvertiserIcon);
        TextView nativeAdTitle = (TextView) findViewById(R.id.txtAdTitle);
        LinearLayout adChoicesContainer = (LinearLayout) findViewById(R.id.ad_choices_container);
        Button nativeAdCallToAction = (Button) findViewById(R.id.btnCallToAction);

        // Removes the earlier AdChoices view so reloads from onResume don't stack them.
        adChoicesContainer.removeAllViews();

        // Setting the Text.
        NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), nativeAdIcon);
        nativeAdTitle.setText(nativeAd.getAdTitle());
        AdChoicesView adChoicesView = new AdChoicesView(this, nativeAd, true);
        adChoicesContainer.addView(adChoicesView);
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());

        // Register the Title, CTA button and icon to listen for clicks.
        ArrayList<View> clickables = new ArrayList<>();
        clickables.add(nativeAdTitle);
        clickables.add(nativeAdCallToAction);
        clickables.add(nativeAdIcon);


        try {
            // The whole container is clickable only when this setting equals 1. If the setting
            // can't be read, only the title, button and icon respond.
            if (Scorp.getInstance().getWelcomeResponse(this).settings.extra_options.ads.native_ads_background_click == 1)
                clickables.add(nativeAdContainer);
        } catch (Exception ignored) {
        }
        nativeAd.registerViewForInteraction(nativeAdContainer, clickables);
        nativeAdContainer.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, including the first one right after onCreate. The type is
        // still 0 then, because it is set only in the API callback, so the first native load comes
        // from loadSoundFeed.
        if (bottomBarAdType == 1)
            loadNativeAd(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // bannerAd stays null unless the ad type was 2; the native ad stays null unless it was 1.
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        if (currentNativeAd != null) {
            currentNativeAd.destroy();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For request code 300 the returned extras are sent again as a "video_activity_return"
        // broadcast. A null result intent makes getExtras throw, and the catch swallows it.
        if (requestCode == 300) {
            try {
                Intent returnIntent = new Intent("video_activity_return");
                returnIntent.putExtras(data.getExtras());
                sendBroadcast(returnIntent);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Entry point for recording with this sound. Missing permissions start a request, an ongoing
     * upload shows a warning, and otherwise the camera activity starts with the sound and tab as
     * extras. onRequestPermissionsResult calls this again with the saved fields once all
     * permissions are granted.
     */
    public void openStopMotionCamera(SoundCategoryDetail externalSound, int landingTab) {
        // Saved before the permission check so the permission callback can pass the same tab.
        this.landingTab = landingTab;
        LogManager.getInstance().logCrash(getCrashlyticsName(), "START_STOP_MOTION_ACTIVITY WITH TOPIC", this);
        List<String> cachedPermissions = permissionHandler.getMissingPermissions();
        if (cachedPermissions.size() > 0) {
            requestRecordPermissions(cachedPermissions);
        } else if (Scorp.getInstance().isUploading) {
            showWarningDialog(getString(R.string.video_wait_upload_warning));
        } else {
            Intent newIntent = new Intent(this, StopMotionActivityWithCameraSwitch.class);
            newIntent.putExtra("externalAudio", externalSound);
            newIntent.putExtra("f", this.landingTab);
            startActivity(newIntent);
        }
    }

    /**
     * Requests the missing permissions with request code 0, the code onRequestPermissionsResult
     * checks for. If Android wants a rationale for the camera, the camera explanation is shown
     * first; otherwise, if it wants one for the microphone, the microphone explanation is shown;
     * otherwise the system prompt appears directly. The camera is checked first, so when both need
     * a rationale only the camera text appears.
     */
    private void requestRecordPermissions(final List<String> permissions) {
        LogManager.getInstance().logCrash(getCrashlyticsName(), "REQUEST_CAMERA_PERMISSION", this);
        if (ActivityCompat.shouldShowRequestPermissionRationale(ExternalSoundFeedActivity.this, Manifest.permission.CAMERA)) {
            permissionHandler.createWarningDialog(getString(R.string.permission_camera_warning))
                    .setPositiveButton(getString(R.string.confirm),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(ExternalSoundFeedActivity.this,
                                            permissions.toArray(new String[permissions.size()]), 0);
                                }
                            }).show();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(ExternalSoundFeedActivity.this, Manifest.permission.RECORD_AUDIO)) {
            permissionHandler.createWarningDialog(getString(R.string.permission_microphone_warning))
                    .setPositiveButton(getString(R.string.confirm),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(ExternalSoundFeedActivity.this,
                                            permissions.toArray(new String[permissions.size()]), 0);
                                }
                            }).show();
        } else {
            ActivityCompat.requestPermissions(ExternalSoundFeedActivity.this,
                    permissions.toArray(new String[permissions.size()]), 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        LogManager.getInstance().logCrash(getCrashlyticsName(), "ON_REQUEST_CAMERA_PERMISSION_RESULT", this);
        // If any permission was denied and neither camera nor microphone still offers a rationale,
        // a dialog offers to open this app's details screen in system settings. Otherwise nothing
        // more happens.
        if (requestCode == 0) {
            if (allGranted(grantResults)) {
                openStopMotionCamera(externalSound, landingTab);
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(ExternalSoundFeedActivity.this, Manifest.permission.CAMERA) && !ActivityCompat.shouldShowRequestPermissionRationale(ExternalSoundFeedActivity.this, Manifest.permission.RECORD_AUDIO)) {
                permissionHandler.createWarningDialogWithCancel(getString(R.string.permission_camera_not_show_warning))
                        .setPositiveButton(getString(R.string.permission_settings),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        // The "package" scheme with this app's package name
                                        // targets its own details page.
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        startActivity(intent);
                                    }
                                }).show();
            }
        }
    }

    /**
     * Returns true only when the array is non-empty and every entry is PERMISSION_GRANTED, so an
     * empty array returns false. For {GRANTED, DENIED} the loop breaks at the second entry and
     * returns false.
     */
    public static boolean allGranted(int[] grantResults) {
        if (grantResults.length < 1) return false;

        boolean result = true;
        for (int i : grantResults) {
            if (i != PackageManager.PERMISSION_GRANTED) {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Shows a dialog with a title that can't be cancelled; its confirm button only dismisses it. A
     * new dialog is created only when none exists or the last one is no longer showing, so
     * repeated calls don't stack dialogs, although the builder is made every time.
     */
    public void showWarningDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setMessage(message)
                .setTitle(getString(R.string.warning));

        if (warningDialog == null || !warningDialog.isShowing()) {
            warningDialog = builder.create();
            warningDialog.setCancelable(false);
            warningDialog.show();
        }
    }

    @Override
    public String getCrashlyticsName() {
        // Tag passed with each logCrash call in this activity.
        return "EXTERNAL_SOUND_FEED_ACTIVITY";
    }
}
