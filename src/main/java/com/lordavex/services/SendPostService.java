/*
 * Runs one video post job per intent: it loads the FFmpeg binary, compresses the recorded
 * output.mp4 into compressed.mp4 with a server-supplied command template, uploads that file and a
 * thumbnail as a multipart POST, then sends the post metadata with the returned filename. The
 * service itself is both the FFmpeg execute handler and the post-send listener, so each async
 * callback lands back in this class and starts the next step. Progress reaches the UI through
 * "scorp_video_upload" broadcasts whose "state" is 1 while frames encode, 2 when compression ends,
 * 3 with an upload fraction, 4 with share info on success and 5 on error. Scorp.isUploading is set
 * while a job runs and cleared on success or failure.
 */
package com.lordavex.services;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpegLoadBinaryResponseHandler;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lordavex.ScorpApplication;
import com.lordavex.network.RequestManager;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.requestmodels.SendPostRequest;
import com.lordavex.network.responsemodels.ErrorModel;
import com.lordavex.network.responsemodels.SendPostResponse;
import com.lordavex.utils.AnalyticsHelper;
import com.lordavex.utils.DialogManager;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.Scorp;
import com.lordavex.utils.Utils;

import java.io.File;

import org.json.JSONObject;

/**
 * SendPostService compresses a video with FFmpeg and uploads it to the server with a Content-Type of 'multipart/form'
 */
public class SendPostService extends IntentService implements FFmpegExecuteResponseHandler, ScorpApi.SendPostListener
{
	private FFmpeg ffmpeg;
	/**
	 * compressedVideoPath is set by compressVideo and later copied into the share info;
	 * uploadResponse keeps the raw upload body.
	 */
	private String compressedVideoPath, compressCommandLine, uploadResponse;
	private SendPostRequest request;
	/**
	 * All three come from intent extras; rotation also picks the compress template, and together
	 * they form request.video_info.
	 */
	private int width, height, rotation;
	private boolean fromCreatePostFilter;

	public SendPostService()
	{
		super("SendPostService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AnalyticsHelper.getInstance().logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE, "RC_UService_Start", null);
		// getExtras() is used unchecked, so the intent must carry width, height, rotation and a
		// parcelable SendPostRequest under "json".
		width = intent.getExtras().getInt("width");
		height = intent.getExtras().getInt("height");
		rotation = intent.getExtras().getInt("rotation");
		request = intent.getExtras().getParcelable("json");

		Scorp.getInstance().isUploading = true;
		ffmpeg = FFmpeg.getInstance(SendPostService.this);
		try
		{
			// loadBinary completes asynchronously, and compression starts only from its onSuccess,
			// so execute never runs before the binary is ready.
			ffmpeg.loadBinary(new FFmpegLoadBinaryResponseHandler() {
				@Override
				public void onSuccess() {
					compressVideo();
				}

				@Override
				public void onFailure() {
					onSendPostFailed(null);
				}

				@Override
				public void onStart() {
				}

				@Override
				public void onFinish() {
				}

			});
		}
		catch (Exception e)
		{
			onSendPostFailed(null);
		}


		// A missing key yields false; the flag is read only later, in requestPostCreation.
		fromCreatePostFilter = intent.getExtras() != null && intent.getExtras().containsKey("fromCreatePostFilter") && intent.getExtras().getBoolean("fromCreatePostFilter");
	}

	private void compressVideo()
	{
		// File names are fixed inside the app video directory, and uploadVideo rebuilds the same
		// compressed.mp4 path and expects thumbnail.jpg beside it.
		String videoPath = Utils.getInstance().getVideoDirectory(getApplicationContext()) + "/output.mp4";
		compressedVideoPath = Utils.getInstance().getVideoDirectory(getApplicationContext()) + "/compressed.mp4";

		File f = new File(compressedVideoPath);
		// A compressed.mp4 left over from an earlier job is removed before FFmpeg writes the new
		// output.
		if (f.exists())
		{
			f.delete();
		}

		String cmd;
		// Only rotation 90 uses compress_command; every other value, including 0 and 270, uses the
		// mirrored template.
		if (rotation == 90)
		{
			cmd = Scorp.getInstance().getClientVariables(this).compress_command;
		}
		else
		{
			cmd = Scorp.getInstance().getClientVariables(this).compress_command_mirrored;
		}

		try
		{
			// The leading "ffmpeg " is stripped because execute takes only the arguments; the
			// __input__ and __output__ placeholders become the two fixed paths.
			String finalCMD = cmd.replaceAll("ffmpeg ", "").replaceAll("__input__", videoPath).replaceAll("__output__", compressedVideoPath);

			// __rotate__ becomes radians, 90 to PI/2 and 270 to 3*PI/2; for any other rotation the
			// placeholder is left unchanged.
			if (rotation == 90)
			{
				finalCMD = finalCMD.replaceAll("__rotate__", "PI/2");
			}
			else if (rotation == 270)
			{
				finalCMD = finalCMD.replaceAll("__rotate__", "3*PI/2");
			}

			finalCMD = finalCMD.trim();

			// Arguments are split on single spaces, so no argument, path included, may itself
			// contain a space.
			String[] command = finalCMD.split(" ");
			// Execution is asynchronous and reports to this service's onStart, onProgress,
			// onSuccess, onFailure and onFinish.
			ffmpeg.execute(command, SendPostService.this);

			compressCommandLine = finalCMD;
		}
		catch (Exception e)
		{
			onSendPostFailed(null);
		}
	}

	@Override
	public void onSuccess(String s)
	{
		LogManager.getInstance().logDebug("COMPRESS", "SUCCESS " + s);
		uploadVideo();
	}

	private void uploadVideo()
	{
		AnalyticsHelper.getInstance().logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE, "RC_UService_Upload_Started", null);

		final File videoFile = new File(Utils.getInstance().getVideoDirectory(getApplicationContext()) + "/compressed.mp4");
		final File thumbnailFile = new File(Utils.getInstance().getVideoDirectory(getApplicationContext()) + "/thumbnail.jpg");
		// A fresh request queue is made for each attempt and stopped in both the response and
		// error callbacks.
		final RequestQueue mRequestQueue = com.android.volley.toolbox.Volley.newRequestQueue(this);

		// The response body is expected to be JSON holding a "filename" field, which
		// requestPostCreation reads.
		com.android.volley.request.SimpleMultiPartRequest customPartRequest = new com.android.volley.request.SimpleMultiPartRequest(Request.Method.POST, RequestManager.ServerBaseURL + "/v1/post/upload/",
			new Response.Listener()
			{

				@Override
				public void onResponse(Object o)
				{
					mRequestQueue.stop();
					String response = (String) o;
					{
						AnalyticsHelper.getInstance().logToDestination(SendPostService.this, AnalyticsHelper.LogDestination.FIREBASE, "RC_UService_Upload_Success", null);
						LogManager.getInstance().logDebug("UPLOAD", "Success " + response);
						requestPostCreation(response);
					}
				}
			},
			new Response.ErrorListener()
			{

				@Override
				public void onErrorResponse(VolleyError error)
				{
					mRequestQueue.stop();
					LogManager.getInstance().logDebug("UPLOAD", "failed");
					Scorp.getInstance().isUploading = false;
					AnalyticsHelper.getInstance().logToDestination(SendPostService.this, AnalyticsHelper.LogDestination.FIREBASE, "NRC_UService_Upload_Failed", null);
					error.printStackTrace();
					onSendPostFailed(null);
					
					ScorpApplication scorpApplication = ScorpApplication.getInstance();
					if (scorpApplication != null && scorpApplication.getCurrentActivity() != null)
					{
						Activity currentActivity = scorpApplication.getCurrentActivity();
						// Retry calls uploadVideo again and reuses compressed.mp4 already on disk,
						// without compressing again.
						DialogManager.getInstance().showNoConnectionDialog(currentActivity, new MaterialDialog.SingleButtonCallback()
						{
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
							{
								//Retry button
								uploadVideo();
							}
						});
					}
				}
			});

		customPartRequest.setOnProgressListener(new com.android.volley.request.MultiPartRequest.ProgressListener()
		{
			@Override
			public void onProgress(long downloadedCount, long totalSize)
			{
				LogManager.getInstance().logDebug("UPLOAD", "" + totalSize);

				Intent intent = new Intent("scorp_video_upload");
				// For example, 2,500,000 of 10,000,000 bytes sends 0.25; with totalSize 0 the
				// float division yields NaN or Infinity instead of throwing.
				intent.putExtra("progress", (float)downloadedCount / (float)totalSize);
				intent.putExtra("state", 3);
				sendBroadcast(intent);
			}
		});

		customPartRequest.addFile("thumbnail", thumbnailFile.getAbsolutePath());
		customPartRequest.addFile("video", videoFile.getAbsolutePath());

		customPartRequest.setHeaders(RequestManager.getInstance(this).getHeaders(true, this));
		customPartRequest.setFixedStreamingMode(true);
		mRequestQueue.add(customPartRequest);
		mRequestQueue.start();
	}

	private void requestPostCreation(String response)
	{
		try
		{
			AnalyticsHelper.getInstance().logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE, "RC_UService_Request_Sent", null);

			uploadResponse = response;
			JSONObject uploadInfo = new JSONObject(response);
			// getString throws if "filename" is absent, and the catch below turns that into a
			// failed post.
			String filename = uploadInfo.getString("filename");

			request.filename = filename;
			// For example, width 720, height 1280 and rotation 90 give "720x1280/90".
			request.video_info = width + "x" + height + "/" + rotation;
			request.from_filter = fromCreatePostFilter ? 1 : 0;

			Gson gson = new GsonBuilder().create();
			JSONObject json = new JSONObject(gson.toJson(request));
			// A topic_id of -1 is removed from the JSON so the field is left out instead of being
			// sent as -1.
			if (request.topic_id == -1)
			{
				json.remove("topic_id");
			}

			ScorpApi scorpApi = new ScorpApi();
			scorpApi.sendPost(SendPostService.this, json, this);
		}
		catch (Exception e)
		{
			Scorp.getInstance().isUploading = false;
			onSendPostFailed(null);
		}
	}

	private void broadcastPostSuccess(SendPostResponse response)
	{
		Scorp.getInstance().isUploading = false;
		Intent i = new Intent("scorp_video_upload");
		i.putExtra("state", 4);
		i.putExtra("share_info", response.share);
		sendBroadcast(i);
	}

	@Override
	public void onProgress(String s)
	{
		LogManager.getInstance().logDebug("COMPRESS", "PROGRESS " + s);
		// Only FFmpeg lines containing "frame=" count as encoding progress, and each sends state 1
		// with no fraction.
		if (s.contains("frame="))
		{
			Intent intent = new Intent("scorp_video_upload");
			intent.putExtra("state", 1);
			sendBroadcast(intent);
			Scorp.getInstance().isUploading = true;
		}
	}

	@Override
	public void onFailure(String s)
	{
		LogManager.getInstance().logDebug("COMPRESS", "FAILED " + s);
		broadcastCompressDone();
		Scorp.getInstance().isUploading = false;
		onSendPostFailed(null);
	}

	@Override
	public void onStart()
	{
		LogManager.getInstance().logDebug("COMPRESS", "START");
		Scorp.getInstance().isUploading = true;
	}

	@Override
	public void onFinish()
	{
		broadcastCompressDone();
	}

	private void broadcastUploadError()
	{
		Intent intent = new Intent("scorp_video_upload");
		intent.putExtra("state", 5);
		sendBroadcast(intent);

		Scorp.getInstance().isUploading = false;
	}

	private void broadcastCompressDone()
	{
		Intent intent = new Intent("scorp_video_upload");
		intent.putExtra("state", 2);
		sendBroadcast(intent);
	}

	@Override
	public void onSendPostSuccess(SendPostResponse data)
	{
		// The local compressed file path is attached to the share info so that receivers of state
		// 4 can reach the video on disk.
		data.share.videoPath = compressedVideoPath;
		AnalyticsHelper.getInstance().logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE, "RC_UService_Request_Success", null);
		broadcastPostSuccess(data);
	}

	@Override
	public void onSendPostFailed(ErrorModel errorModel)
	{
		// Every failure path calls this with a null error model; it clears isUploading and
		// broadcasts state 5.
		AnalyticsHelper.getInstance().logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE, "RC_UService_Request_Failed", null);
		Scorp.getInstance().isUploading = false;
		broadcastUploadError();
	}
}
