/*
 * Offers a full-screen sheet of share targets for one video and its captions, held in ShareInfo.
 * Text targets (WhatsApp, Twitter and other apps) send an ACTION_SEND intent at once. Facebook and
 * Instagram first render the username watermark to share.png, run FFmpeg to burn it into a new
 * MP4, then show a confirmation prompt whose button hands the file to the Facebook SDK share
 * dialog or to Instagram. The watermark image must be written before either encode starts, because
 * both FFmpeg commands read it by path. The optional ShareCallback is told just before the user
 * leaves for another app, and a single AlertDialog field is shared by prompts and warnings.
 */
package com.lordavex.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.lordavex.R;
import com.lordavex.activities.BaseActivityWithProgress;
import com.lordavex.network.responsemodels.ShareInfo;
import com.lordavex.utils.AnalyticsHelper;
import com.lordavex.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareOptionsDialog extends Dialog {

	/**
	 * Passed to the Facebook ShareDialog so that share results can reach the callback registered
	 * in shareVideoViaFacebookSdk.
	 */
	private final CallbackManager callbackManager;
	ProgressBar facebookProgress, instagramProgress;
	ImageView whatsappButton, instagramButton, facebookButton, twitterButton, otherButton;

	ShareInfo shareInfo;
	private AlertDialog alertDialog;
	private final String username;
	private FFmpeg ffmpeg;
	private TextView watermarkUsername;
	private RelativeLayout watermarkLayout;
	private ShareDestination pendingDestination;
	private ShareCallback callback;
	private final Context context;
	private boolean processing;

	public void setCallback(ShareCallback callback) {
		this.callback = callback;
	}

	public enum ShareDestination {
		FACEBOOK, INSTAGRAM, NONE
	}

	/**
	 * The context must also be an Activity for the Facebook share dialog. Casting it to
	 * BaseActivityWithProgress sets fromPermission, and any other context type only prints the
	 * ClassCastException.
	 */
	public ShareOptionsDialog(Context context, ShareInfo shareInfo, String username, CallbackManager callbackManager) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		setShareInfo(shareInfo);
		this.username = username;
		this.callbackManager = callbackManager;
		this.context = context;
		try {
			((BaseActivityWithProgress) context).fromPermission = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public ShareInfo getShareInfo() {
		return shareInfo;
	}

	/**
	 * Undoes the dimming applied while encoding and re-enables the four share buttons; it runs
	 * after the user confirms a share prompt.
	 */
	public void restoreButtons() {
		facebookButton.setAlpha(1f);
		instagramButton.setAlpha(1f);
		setButtonsEnabled(true);
	}

	private void setShareInfo(ShareInfo shareInfo) {
		this.shareInfo = shareInfo;
	}

	private void refreshUsername(String username) {
		removeFile(getFacebookVideoPath());
		removeFile(getInstagramVideoPath());
		if (username == null) {
			watermarkUsername.setText("");
		} else {
			watermarkUsername.setText("@" + username);
		}
	}

	/**
	 * The Instagram file sits at the root of external storage, while the Facebook file sits in the
	 * app's videos directory next to share.png.
	 */
	public String getInstagramVideoPath() {
		return Environment.getExternalStorageDirectory() + "/share_final_instagram.mp4";
	}

	public String getFacebookVideoPath() {
		return Utils.getInstance().getVideosDirectory(context) + "/share_final_facebook.mp4";
	}

	public void removeFile(String path) {
		File file = new File(path);
		if (file.exists()) {
			//noinspection ResultOfMethodCallIgnored
			file.delete();
		}
	}

	/**
	 * The other-apps button is not included, so it stays usable while an encode is running.
	 */
	private void setButtonsEnabled(boolean enable) {
		whatsappButton.setEnabled(enable);
		facebookButton.setEnabled(enable);
		instagramButton.setEnabled(enable);
		twitterButton.setEnabled(enable);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share_view);
		initViews();
		facebookButton.setAlpha(1f);
		instagramButton.setAlpha(1f);
		// Runs after initViews because it writes to watermarkUsername, which initViews looks up.
		refreshUsername(username);
	}

	@Override
	protected void onStart() {
		super.onStart();

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = getWindow();
		// Applied in onStart, once the window exists, to stretch the dialog over the whole screen
		// on top of its translucent fullscreen theme.
		lp.copyFrom(window.getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.gravity = Gravity.BOTTOM;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);
	}

	private void initViews() {
		findViewById(R.id.dialogBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the flag that the constructor set to true before the dialog is cancelled.
				try {
					((BaseActivityWithProgress) context).fromPermission = false;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				cancel();
			}
		});
		ffmpeg = FFmpeg.getInstance(getContext());
		try {
			// The FFmpeg binary is loaded once per dialog; failure and lack of device support are
			// ignored here, and nothing else in this class records whether the binary is ready.
			ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
				@Override
				public void onSuccess() {
					super.onSuccess();
				}

				@Override
				public void onFailure() {}
			});
		} catch (FFmpegNotSupportedException ex) {}
		whatsappButton = findViewById(R.id.main_share_whatsapp_image);
		twitterButton = findViewById(R.id.main_share_twitter_image);

		facebookButton = findViewById(R.id.main_share_facebook_image);
		instagramButton = findViewById(R.id.main_share_instagram_image);
		otherButton = findViewById(R.id.main_share_other_image);
		facebookProgress = findViewById(R.id.main_share_facebook_progress);
		instagramProgress = findViewById(R.id.main_share_instagram_progress);
		watermarkUsername = findViewById(R.id.share_watermark_username);
		watermarkLayout = findViewById(R.id.share_watermark_logo_rl);

		facebookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsHelper.getInstance().logToDestination(context, AnalyticsHelper.LogDestination.FIREBASE, "SS_Facebook_Button_Tapped", null);
				shareToFacebook();
			}
		});
		instagramButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsHelper.getInstance().logToDestination(context, AnalyticsHelper.LogDestination.FIREBASE, "SS_Instagram_Button_Tapped", null);
				shareToInstagram();
			}
		});
		whatsappButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsHelper.getInstance().logToDestination(context, AnalyticsHelper.LogDestination.FIREBASE, "SS_Whatsapp_Button_Tapped", null);
				shareToWhatsapp();
			}
		});
		twitterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsHelper.getInstance().logToDestination(context, AnalyticsHelper.LogDestination.FIREBASE, "SS_Twitter_Button_Tapped", null);
				shareToTwitter();
			}
		});
		otherButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsHelper.getInstance().logToDestination(context, AnalyticsHelper.LogDestination.FIREBASE, "SS_Other_Button_Tapped", null);
				shareOther();
			}
		});
	}

	/**
	 * Sends the plain caption text to whichever app the user picks; the callback runs before
	 * startActivity, and a missing handler is ignored without a message.
	 */
	private void shareOther() {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, shareInfo.getOtherText());
		sendIntent.setType("text/plain");
		try {
			if (callback != null) {
				callback.onBeforeShare();
			}
			getContext().startActivity(sendIntent);
		} catch (ActivityNotFoundException ex) {}
	}

	/**
	 * Reuses an already encoded Facebook file if one exists. refreshUsername deletes it when the
	 * dialog is created, so the first tap after opening always encodes. While encoding, the
	 * buttons are disabled and the Facebook icon is dimmed to half opacity until the FFmpeg
	 * callbacks finish.
	 */
	private void shareToFacebook() {
		if (!isPackageInstalled("com.facebook.katana", context.getPackageManager())) {
			showError(getContext().getString(R.string.share_facebook_na));
			return;
		}
		String fbPath = getFacebookVideoPath();
		File fbFile = new File(fbPath);
		if (fbFile.exists()) {
			if (shareInfo != null) {
				copyToClipboard(shareInfo.getFacebookText());
			}
			promptShare(ShareDestination.FACEBOOK);
		} else {
			// Without a source video URI nothing is encoded; the request is only recorded in
			// pendingDestination.
			if (shareInfo.getShareURI() != null) {
				processing = true;
				setButtonsEnabled(false);
				facebookProgress.setVisibility(View.VISIBLE);
				facebookButton.setAlpha(.5f);
				pendingDestination = ShareDestination.NONE;
				saveWatermarkImage();
				encodeFacebookVideo();
			} else {
				pendingDestination = ShareDestination.FACEBOOK;
			}
		}
	}

	/**
	 * Unlike Facebook, Instagram has no shortcut for an existing file: every tap encodes again,
	 * because encodeInstagramVideo deletes its previous output first.
	 */
	private void shareToInstagram() {
		if (!isPackageInstalled("com.instagram.android", context.getPackageManager())) {
			showError(getContext().getString(R.string.share_instagram_na));
			return;
		}
		if (shareInfo == null || shareInfo.getShareURI() == null) {
			pendingDestination = ShareDestination.INSTAGRAM;
		} else {
			processing = true;
			setButtonsEnabled(false);
			instagramProgress.setVisibility(View.VISIBLE);
			instagramButton.setAlpha(.5f);
			pendingDestination = ShareDestination.NONE;
			saveWatermarkImage();
			encodeInstagramVideo();
		}
	}

	/**
	 * The intent carries only the video stream, through the FileProvider authority built from the
	 * package name plus .provider, so the caption is put on the clipboard for the user to paste.
	 */
	public void launchInstagram() {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("video/*");

		File file = new File(getInstagramVideoPath());
		Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);

		sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
		sendIntent.setPackage("com.instagram.android");

		try {
			if (shareInfo != null) {
				copyToClipboard(shareInfo.getInstagramText());
			}
			getContext().startActivity(sendIntent);
		} catch (ActivityNotFoundException ex) {
			showError(getContext().getString(R.string.share_instagram_na));
		}
	}

	private void shareToWhatsapp() {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, shareInfo.getWhatsAppText());
		sendIntent.setType("text/plain");
		sendIntent.setPackage("com.whatsapp");
		try {
			// The callback fires only when WhatsApp is installed. Otherwise startActivity throws
			// ActivityNotFoundException, because the intent is pinned to that package, and a
			// warning is shown instead.
			if (callback != null && Utils.isPackageInstalled("com.whatsapp",  getContext().getPackageManager())) {
				callback.onBeforeShare();
			}
			getContext().startActivity(sendIntent);
		} catch (ActivityNotFoundException ex) {
			showError(getContext().getString(R.string.share_whatsapp_na));
		}
	}

	private void shareToTwitter() {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, shareInfo.getTwitterText());
		sendIntent.setType("text/plain");
		sendIntent.setPackage("com.twitter.android");
		try {
			// Same pattern as WhatsApp, with the intent pinned to the Twitter package.
			if (callback != null && Utils.isPackageInstalled("com.twitter.android", getContext().getPackageManager())) {
				callback.onBeforeShare();
			}
			getContext().startActivity(sendIntent);
		} catch (ActivityNotFoundException ex) {
			showError(getContext().getString(R.string.share_twitter_na));
		}
	}

	/**
	 * Prefers the dialog's own context and falls back to the stored one; if neither yields a
	 * clipboard, the text is dropped.
	 */
	private void copyToClipboard(String text) {
		ClipboardManager clipboard = null;
		if (getContext() != null) {
			clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		} else if (context != null) {
			clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		}
		if (clipboard != null) {
			ClipData clip = ClipData.newPlainText("label", text);
			clipboard.setPrimaryClip(clip);
		}
	}

	//This is to save an image to add to generated video.
	private void saveWatermarkImage() {
		// Fixes the watermark at pixel sizes rather than density-scaled ones. After the int casts
		// the logo is 46 px high (0.08 × 576 = 46.08) and 1526 px wide (2.65 × 576 = 1526.4), with
		// the username text at 16 px.
		ImageView logo = findViewById(R.id.share_watermark_logo);
		logo.getLayoutParams().height = (int) (0.08 * 576.0);
		logo.getLayoutParams().width = (int) (2.65 * 576.0);
		watermarkUsername.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16f);

		watermarkLayout.buildDrawingCache();
		// Measuring with UNSPECIFIED lets the layout take its natural size, and the explicit
		// layout call gives it the width and height that captureView reads, even if it has not
		// been laid out on screen.
		int measuredWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int measuredHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		watermarkLayout.measure(measuredWidth, measuredHeight);
		watermarkLayout.layout(0, 0, watermarkLayout.getMeasuredWidth(), watermarkLayout.getMeasuredHeight());

		Bitmap bitmap = captureView(watermarkLayout);
		FileOutputStream fos = null;
		try {
			// Any earlier share.png is deleted and replaced; write errors are only printed, and
			// the stream is closed in finally whether or not compress succeeded.
			File newFile = new File(Utils.getInstance().getVideosDirectory(context), "share.png");
			if (newFile.exists()) {
				//noinspection ResultOfMethodCallIgnored
				newFile.delete();
			}
			fos = new FileOutputStream(newFile);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	private void encodeInstagramVideo() {
		String logoPath = Utils.getInstance().getVideosDirectory(context) + "/share.png";
		String inputVideoPath = shareInfo.getShareURI().getPath();
		String outputPath = getInstagramVideoPath();
		removeFile(outputPath);

		// Overlays the watermark in the bottom right corner and pads the video to a square with white.
		String[] cmd = new String[]{"-i", inputVideoPath, "-i", logoPath, "-filter_complex", "overlay=W-w-5:H-h-5, pad=ih:ih:(ih/2)-(iw/2):0:color=white", "-threads", "5", "-preset", "ultrafast", "-b:v", "800k", "-strict", "-2", outputPath};
		// For a 720×1280 portrait input, pad builds a 1280×1280 white frame with the video placed
		// 280 px from the left (640 − 360), after the watermark is overlaid 5 px from the
		// bottom-right corner.
		try {
			ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {

				@Override
				public void onStart() {}

				@Override
				public void onProgress(String s) {}

				// The warning is shown first. onFinish still calls promptShare, but
				// showSharePrompt skips its prompt while that warning is on screen, so the user
				// sees only the error.
				@Override
				public void onFailure(String s) {
					Crashlytics.log(Log.ERROR, "SHARE", "Instagram Failure " + s);
					showError(getContext().getString(R.string.share_failed));
				}

				@Override
				public void onSuccess(String s) {
					Crashlytics.log(Log.ERROR, "SHARE", "Instagram Success ");
				}

				// onFinish runs after both success and failure and re-enables the buttons; the
				// Instagram icon stays dimmed until restoreButtons runs from the prompt.
				@Override
				public void onFinish() {
					Crashlytics.log(Log.ERROR, "SHARE", "Instagram Finish");
					setButtonsEnabled(true);
					instagramProgress.setVisibility(View.INVISIBLE);
					promptShare(ShareDestination.INSTAGRAM);
					processing = false;
				}
			});
		} catch (FFmpegCommandAlreadyRunningException ex) {
			processing = false;
			setButtonsEnabled(true);
			instagramProgress.setVisibility(View.INVISIBLE);
			instagramButton.setAlpha(1f);
			showError(getContext().getString(R.string.share_failed));
		}
	}

	private void encodeFacebookVideo() {
		String logoPath = Utils.getInstance().getVideosDirectory(context) + "/share.png";
		String inputVideoPath = shareInfo.getShareURI().getPath();
		String fbVideo = getFacebookVideoPath();
		removeFile(fbVideo);
		// Built as one string and split on single spaces into the FFmpeg argument array; unlike
		// Instagram, only the watermark overlay is applied, which keeps the original frame size.
		String cmd = "-i " + inputVideoPath + " -i " + logoPath + " -filter_complex overlay=W-w-5:H-h-5 -threads 5 -preset ultrafast -b:v 800k -strict -2 " + fbVideo;
		try {
			ffmpeg.execute(cmd.split(" "), new ExecuteBinaryResponseHandler() {

				@Override
				public void onStart() {}

				@Override
				public void onProgress(String s) {}

				@Override
				public void onFailure(String s) {
					Crashlytics.log(Log.ERROR, "SHARE", "Facebook Failure " + s);
					// Deleting the partial output matters because shareToFacebook treats an
					// existing file as already encoded.
					removeFile(getFacebookVideoPath());
					showError(getContext().getString(R.string.share_failed));
				}

				@Override
				public void onSuccess(String s) {
					Crashlytics.log(Log.ERROR, "SHARE", "Facebook Success");
				}

				@Override
				public void onFinish() {
					Crashlytics.log(Log.ERROR, "SHARE", "Facebook Finish");
					setButtonsEnabled(true);
					facebookProgress.setVisibility(View.INVISIBLE);
					if (shareInfo != null) {
						copyToClipboard(shareInfo.getFacebookText());
					}
					promptShare(ShareDestination.FACEBOOK);
					processing = false;
				}
			});
		} catch (FFmpegCommandAlreadyRunningException ex) {
			processing = false;
			setButtonsEnabled(true);
			facebookProgress.setVisibility(View.INVISIBLE);
			facebookButton.setAlpha(1f);
			showError(getContext().getString(R.string.share_failed));
		}
	}

	/**
	 * The bitmap takes the view's laid-out size, so the view must be measured and laid out first;
	 * a view without a background gets white behind it before its content is drawn.
	 */
	private Bitmap captureView(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Drawable drawable = view.getBackground();
		if (drawable != null) {
			drawable.draw(canvas);
		} else {
			canvas.drawColor(Color.WHITE);
		}
		view.draw(canvas);
		return bitmap;
	}

	public void showError(String message) {
		showWarning(message);
	}

	/**
	 * NONE or any other value shows nothing.
	 */
	public void promptShare(final ShareDestination destination) {
		if (destination == ShareDestination.FACEBOOK) {
			showSharePrompt(context.getString(R.string.share_facebook_copy), destination);
		} else if (destination == ShareDestination.INSTAGRAM) {
			showSharePrompt(context.getString(R.string.share_instagram_copy), destination);
		}
	}

	/**
	 * The prompt cannot be cancelled, so only its confirm button closes it; that button fires the
	 * callback, launches the target and restores the buttons. If alertDialog is already showing,
	 * this prompt is dropped, because it shares that field with showWarning.
	 */
	private void showSharePrompt(String message, final ShareDestination destination) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setPositiveButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (destination == ShareDestination.FACEBOOK) {
						if (callback != null) {
							callback.onBeforeShare();
						}
						shareVideoViaFacebookSdk(getShareInfo());
					} else if (destination == ShareDestination.INSTAGRAM) {
						if (callback != null) {
							callback.onBeforeShare();
						}
						launchInstagram();
					}
					restoreButtons();
				}
			});
			builder.setMessage(message).setTitle(context.getString(R.string.info));
			if (alertDialog == null || !alertDialog.isShowing()) {
				alertDialog = builder.create();
				alertDialog.setCancelable(false);
				alertDialog.show();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The video is referenced by a file URI to the Facebook output. Results arrive only through
	 * the CallbackManager passed to the constructor, and only errors produce feedback here.
	 */
	private void shareVideoViaFacebookSdk(ShareInfo shareInfo) {
		String path = getFacebookVideoPath();
		Uri videoFileUri = Uri.fromFile(new File(path));
		ShareVideo video = new ShareVideo.Builder().setLocalUrl(videoFileUri).build();
		ShareVideoContent content = new ShareVideoContent.Builder().setVideo(video).build();
		ShareDialog shareDialog = new ShareDialog((Activity) context);
		shareDialog.registerCallback(callbackManager,
				new FacebookCallback<Sharer.Result>() {

					@Override
					public void onSuccess(Sharer.Result result) {

					}

					@Override
					public void onCancel() {

					}

					@Override
					public void onError(FacebookException error) {
						showWarning(context.getString(R.string.share_failed));
					}
				});
		shareDialog.show(content);
	}

	/**
	 * Follows the same single-dialog rule as showSharePrompt: while any prompt or warning is on
	 * screen, this message is not shown.
	 */
	public void showWarning(String message) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setPositiveButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.setMessage(message).setTitle(context.getString(R.string.warning));
			if (alertDialog == null || !alertDialog.isShowing()) {
				alertDialog = builder.create();
				alertDialog.setCancelable(false);
				alertDialog.show();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not present, which becomes
	 * false here.
	 */
	private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
		try {
			packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Implemented by the host to act just before the user is sent to another app.
	 */
	public interface ShareCallback {
		void onBeforeShare();
	}
}
