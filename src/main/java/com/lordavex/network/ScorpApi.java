/*
 * Wraps the app's HTTP endpoints behind one object that keeps a single Context and a single
 * listener field. Each public method stores its caller's Context and listener, builds a path and
 * optional query string, and hands both to RequestManager with a RequestType, usually passing this
 * object as the ResponseListener. When the request ends, onSuccess or onError switches on that
 * RequestType, parses the body into a response model and calls the matching method on the stored
 * listener, only when the listener implements the interface that type expects. Since both fields
 * are overwritten by every call, a result reaches whichever listener the latest call stored; only
 * the follow, unfollow and Facebook-friend methods route results through their own anonymous
 * ResponseListener. onError also decides, from the body's shape, the HTTP status and the type,
 * whether a warning dialog appears.
 */
package com.lordavex.network;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lordavex.R;
import com.lordavex.network.requestmodels.FacebookFriendRequest;
import com.lordavex.network.requestmodels.FacebookLoginRequest;
import com.lordavex.network.requestmodels.FeedRequest;
import com.lordavex.network.requestmodels.LikersRequest;
import com.lordavex.network.requestmodels.LoginRequest;
import com.lordavex.network.requestmodels.NotificationRequest;
import com.lordavex.network.requestmodels.QueryModel;
import com.lordavex.network.requestmodels.SearchRequest;
import com.lordavex.network.requestmodels.SendCommentRequest;
import com.lordavex.network.requestmodels.SignUpRequest;
import com.lordavex.network.requestmodels.ValidatePurchaseRequest;
import com.lordavex.network.requestmodels.WelcomeRequest;
import com.lordavex.network.responsemodels.AccessGrantModel;
import com.lordavex.network.responsemodels.BoostPurchasePageResponse;
import com.lordavex.network.responsemodels.BoostSwipeableArea;
import com.lordavex.network.responsemodels.ClientVariables;
import com.lordavex.network.responsemodels.CoinPurchaseList;
import com.lordavex.network.responsemodels.CommentResponse;
import com.lordavex.network.responsemodels.ConsumeCoinResponse;
import com.lordavex.network.responsemodels.ErrorDetailedModel;
import com.lordavex.network.responsemodels.ErrorModel;
import com.lordavex.network.responsemodels.FeedResponse;
import com.lordavex.network.responsemodels.LikersResponse;
import com.lordavex.network.responsemodels.LoginSignUpResponse;
import com.lordavex.network.responsemodels.NotificationResponse;
import com.lordavex.network.responsemodels.Profile;
import com.lordavex.network.responsemodels.SearchTopicResponse;
import com.lordavex.network.responsemodels.SearchUserResponse;
import com.lordavex.network.responsemodels.SendPostResponse;
import com.lordavex.network.responsemodels.SoundCategoryDetailResponse;
import com.lordavex.network.responsemodels.SoundCategoryResponse;
import com.lordavex.network.responsemodels.TopicCategoryFollowResponse;
import com.lordavex.network.responsemodels.TopicCategoryResponse;
import com.lordavex.network.responsemodels.UnknownAppLink;
import com.lordavex.network.responsemodels.V2Config;
import com.lordavex.network.responsemodels.WelcomeResponse;
import com.lordavex.network.responsemodels.cashoutdata.CashoutData;
import com.lordavex.network.responsemodels.cashoutdata.WithdrawPaparaResponse;
import com.lordavex.network.responsemodels.conversation.ConversationChatPacketResponse;
import com.lordavex.network.responsemodels.conversation.ConversationInboxResponse;
import com.lordavex.network.responsemodels.conversation.ConversationInfoResponse;
import com.lordavex.utils.AnalyticsHelper;
import com.lordavex.utils.AnalyticsHelper.LogDestination;
import com.lordavex.utils.DialogManager;
import com.lordavex.utils.RateDialogHelper;
import com.lordavex.utils.Scorp;
import com.lordavex.utils.TestConfigurations;
import com.lordavex.utils.Utils;
import com.lordavex.utils.VolleyManager;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ResponseListener itself, so the many methods that pass this to RequestManager all
 * funnel into the two switch statements further down.
 */
public class ScorpApi implements ResponseListener {
	/**
	 * Last Context handed to any request method; onSuccess and onError use it for token storage,
	 * analytics and dialogs, so a response uses the Context of the newest call rather than the one
	 * that sent it.
	 */
	public Context context;
	public static final int PRODUCT_TYPE_BOOST = 1;

	/**
	 * Milliseconds. It is the request time of the simulated welcome error, and doubled to 2000 ms
	 * it is the delay both for that simulation and for each advanced feed retry.
	 */
	private static final long DUMMY_REQUEST_TIME = 1000;

	// Number of delayed advanced feed retries made so far; at most three are
	// scheduled.
	public static int requestCount = 0;

	/**
	 * On success the LOGIN case saves the returned token and user id through Scorp before calling
	 * onLoginSuccess. A JSONException while RequestManager builds the body is only printed, and
	 * then no callback of any kind follows.
	 */
	public void loginUser(Context context, LoginRequest request, LoginListener listener) {
		this.listener = listener;
		this.context = context;
		try {
			RequestManager.getInstance(context).requestPostObject(RequestType.LOGIN, request, false,
					"/v1/login/", false, context, this);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Receiver of the next result handled by onSuccess or onError. Typed as the empty
	 * BaseListener, so every switch case checks or casts it to the interface its RequestType
	 * expects; fetchClientVariables may set it to null on purpose.
	 */
	public BaseListener listener;

	/**
	 * Post-creation analytics go to two destinations and a rate-dialog event is recorded before
	 * the upload, so they count even when the upload fails. The SEND_POST result is parsed with
	 * Gson into SendPostResponse on success; on failure onSendPostFailed receives a parsed
	 * ErrorModel, or null when no body arrived.
	 */
	public void sendPost(Context context, JSONObject request, SendPostListener listener) {
		this.listener = listener;
		this.context = context;
		AnalyticsHelper.getInstance().logToDestination(context, LogDestination.KOCHOVA,
				AnalyticsHelper.GENERIC_POST_CREATE, null);
		AnalyticsHelper.getInstance().logToDestination(context, LogDestination.FACEBOOK,
				AnalyticsHelper.GENERIC_POST_CREATE, null);
		RateDialogHelper.getInstance(context).recordEvent(RateDialogHelper.WatchedValue.POST_CRATE);
		try {
			RequestManager.getInstance(context).requestPostJson(RequestType.SEND_POST, request, true,
					"/v1/post/create/", false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Starts the query with from_filter and appends f and external_audio_id only when their
	 * arguments differ from -1. For example from_filter 2, feedCode -1 and audioId 7 give
	 * /v1/post/record/?from_filter=2&external_audio_id=7. The raw body reaches
	 * GenericResponseSuccess.
	 */
	public void fetchPostRecord(Context context, int from_filter, int feedCode,
			int audioId, GenericResponseListener listener) {
		this.listener = listener;
		this.context = context;
		try {
			String queryString = "";
			if (feedCode != -1) {
				queryString += ("&f=" + feedCode);
			}

			if (audioId != -1) {
				queryString += ("&external_audio_id=" + audioId);
			}

			RequestManager.getInstance(context).requestPostJson(RequestType.GENERIC, null, true,
					"/v1/post/record/?from_filter=" + from_filter + queryString, false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passes its own ResponseListener, so the shared listener field is neither read nor replaced
	 * and the caller gets no outcome. Success only updates Scorp's followed_users_have_posts flag,
	 * which the GET_FEED_ADVANCED case of onSuccess reads to decide on retries; an error is
	 * ignored by this listener.
	 */
	public void followFacebookFriends(Context context, JSONObject request) {
		this.context = context;
		try {
			RequestManager.getInstance(context).requestPostJson(RequestType.FOLLOW_USER_ALL, request, true,
					"/v110/user/fb_friends/follow/", false, context, new ResponseListener() {

						@Override
						public void onSuccess(RequestType type, String response) {
							try {
								JSONObject jsonObject = new JSONObject(response);
								// A body without the key leaves the flag as it was, and an
								// unparsable body is printed and also leaves it unchanged.
								if (jsonObject.has("followed_users_have_posts")) {
									Scorp.getInstance().followed_users_have_posts = jsonObject
											.getBoolean("followed_users_have_posts");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							// In the advanced-feed repeat test mode the flag is forced true
							// whatever the server sent, so the retry path in the GET_FEED_ADVANCED
							// case of onSuccess is taken.
							if (TestConfigurations.isOnAdvancedFeedRepeatTestMode()) {
								Scorp.getInstance().followed_users_have_posts = true;
							}

						}

						@Override
						public void onError(RequestType type, VolleyError error) {

						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The Facebook signup event is logged before the request. FACEBOOK_LOGIN success stores token
	 * and user id and calls onFacebookLoginSuccess only when a token came back; with no token it
	 * passes the single suggestion and the suggestion list to the listener instead. Failure calls
	 * onFacebookLoginFailed with the first error code, or -1 when none can be read.
	 */
	public void facebookLogin(Context context, FacebookLoginRequest request, FacebookLoginListener listener) {
		this.listener = listener;
		this.context = context;
		AnalyticsHelper.getInstance().logToDestination(context, LogDestination.KOCHOVA,
				AnalyticsHelper.GENERIC_USER_SIGNUP_FB, null);
		AnalyticsHelper.getInstance().logToDestination(context, LogDestination.FACEBOOK,
				AnalyticsHelper.GENERIC_USER_SIGNUP_FB, null);
		try {
			RequestManager.getInstance(context).requestPostObject(RequestType.FACEBOOK_LOGIN, request, false,
					"/v104/facebook_login/", false, context, this);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * In welcome test mode nothing is sent: after 2000 ms a VolleyError carrying
	 * TestConfigurations.welcomeResponseCode and no body is fed to onError as WELCOME. A 401 code
	 * then reaches onWelcomeUnauthorized and any other code onWelcomeRetry; with no body, codes
	 * other than 400, 401 and 429 also show the generic warning dialog first.
	 */
	public void requestWelcome(Context context, final WelcomeRequest request, final WelcomeListener listener) {
		this.context = context;
		this.listener = listener;
		AnalyticsHelper.getInstance().logEventWithUserType(context, AnalyticsHelper.WP_WELCOME_REQUEST_SENT, null);
		if (TestConfigurations.isWelcomeTestMode()) {
			// The no-argument Handler binds to the calling thread's Looper, so this path needs a
			// thread that has one, such as the main thread.
			Handler h = new Handler();
			h.postDelayed(new Runnable() {

				@Override
				public void run() {
					NetworkResponse networkResponse = new NetworkResponse(TestConfigurations.welcomeResponseCode,
							null, null, false, DUMMY_REQUEST_TIME);
					VolleyError exception = new VolleyError(networkResponse);
					onError(RequestType.WELCOME, exception);
				}
			}, DUMMY_REQUEST_TIME * 2);
		} else {
			// The path carries the request's own query string, while the same model is also passed
			// to requestWithQuery.
			RequestManager.getInstance(context).requestWithQuery(RequestType.WELCOME, request, true,
					"/v110/welcome/" + request.toQueryString(), false, context, this);
		}

	}

	/**
	 * locale is appended without URL encoding, so it must already be safe inside a query, for
	 * example en or tr. The raw body goes to GenericResponseSuccess.
	 */
	public void fetchRules(Context context, String locale, GenericResponseListener listener) {
		this.context = context;
		this.listener = listener;
		RequestManager.getInstance(context).requestWithQuery(RequestType.GENERIC, new QueryModel(), true,
				"/v1/rules/?locale=" + locale, false, context, this);
	}

	/**
	 * Loads the content groups as a GENERIC request; the raw body is passed to
	 * GenericResponseSuccess.
	 */
	public void fetchContentGroups(Context context, GenericResponseListener listener) {
		this.context = context;
		this.listener = listener;
		RequestManager.getInstance(context).requestWithQuery(RequestType.GENERIC, new QueryModel(), true,
				"/v110/content_groups/", false, context, this);
	}

	/**
	 * Requests the client variables. When cached values already exist, the
	 * listener is notified at once and the values are refreshed without it.
	 * 
	 * @param context
	 * @param listener
	 */
	public void fetchClientVariables(Context context, ClientVariablesListener listener) {
		// Analytics records the request as sent whichever branch below runs.
		this.listener = listener;
		this.context = context;
		AnalyticsHelper.getInstance().logEventWithUserType(context, AnalyticsHelper.WP_CLIENT_VARIABLES_REQUEST_SENT,
				null);

		// With nothing cached the caller waits: CLIENT_VARIABLES success saves the variables and
		// calls onClientVariablesLoaded, and failure calls onClientVariablesFailed.
		if (Scorp.getInstance().getClientVariables(context) == null) {
			RequestManager.getInstance(context).requestWithQuery(RequestType.CLIENT_VARIABLES, null, true,
					"/v1/client_variables/", false, context, this);
		} else {

			// Clearing the field before the early callback means the refresh's success finds no
			// ClientVariablesListener and does not notify a second time, and the null check in
			// onError keeps a failed refresh silent. The immediate call goes to the parameter,
			// which shadows the cleared field.
			this.listener = null;
			listener.onClientVariablesLoaded();

			RequestManager.getInstance(context).requestWithQuery(RequestType.CLIENT_VARIABLES, null, true,
					"/v1/client_variables/", false, context, this);
		}

	}

	/**
	 * Success builds an AccessGrantModel from the body for onAccessGranted. AccessGrantListener
	 * has no failure method and onError has no ACCESS_GRANT case, so an error only goes through
	 * the dialog logic.
	 */
	public void fetchAccessGrant(Context context, AccessGrantListener listener) {

		this.context = context;
		this.listener = listener;
		RequestManager.getInstance(context).requestWithQuery(RequestType.ACCESS_GRANT, null, false,
				"/v104/access_grant/", false, context, this);
	}

	/**
	 * Signup analytics are sent before the request. Success logs the email signup, saves token and
	 * user id and calls onSignUpSuccess; failure logs a reason taken from the first error code and
	 * calls onSignUpFailed.
	 */
	public void signUp(Context context, SignUpRequest request, SignUpListener listener) {
		this.listener = listener;
		this.context = context;
		AnalyticsHelper.getInstance().logToDestination(context, LogDestination.KOCHOVA,
				AnalyticsHelper.GENERIC_USER_SIGNUP, null);
		AnalyticsHelper.getInstance().logToDestination(context, LogDestination.FACEBOOK,
				AnalyticsHelper.GENERIC_USER_SIGNUP, null);
		try {
			RequestManager.getInstance(context).requestPostObject(RequestType.SIGN_UP, request, false,
					"/v104/signup/", false, context, this);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void getFeed(Context context, FeedRequest request, FeedListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			String query_string = "/v2/feed/";
			// Paging meta, when present, is used instead of request.toQueryString(). If the query string built
			// from the meta is null, the call ends with no request and no callback. The other feed
			// and list methods below follow the same rule.
			if (request.meta != null) {
				String metaParam = Utils.getInstance().mapToQueryString(request.meta);

				if (metaParam == null) {
					return;
				}

				query_string += metaParam;
			} else {
				query_string += request.toQueryString();
			}

			query_string.replace("\"", "");

			// The FeedRequest is also sent as the body object while the path carries the paging
			// state; the result comes back as GET_FEED and reaches onFeedLoaded.
			RequestManager.getInstance(context).requestPostObject(RequestType.GET_FEED, request, true, query_string,
					false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same path building as getFeed against the featured feed path, with the same GET_FEED
	 * delivery to onFeedLoaded.
	 */
	public void getFeaturedFeed(Context context, FeedRequest request, FeedListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			String query_string = "/v110/featured_feed/";
			if (request.meta != null) {
				String metaParam = Utils.getInstance().mapToQueryString(request.meta);

				if (metaParam == null) {
					return;
				}

				query_string += metaParam;
			} else {
				query_string += request.toQueryString();
			}

			query_string.replace("\"", "");

			RequestManager.getInstance(context).requestPostObject(RequestType.GET_FEED, request, true, query_string,
					false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Results come back as GET_NOTIFICATIONS and are wrapped in NotificationResponse.
	 * GetNotificationListener has no failure method and onError has no case for this type, so a
	 * failure only goes through the dialog logic.
	 */
	public void getNotifications(Context context, NotificationRequest request, GetNotificationListener listener) {

		this.context = context;
		this.listener = listener;

		try {
			String query_string = "/v110/notifications/";

			if (request.meta != null) {
				String metaParam = Utils.getInstance().mapToQueryString(request.meta);

				if (metaParam == null) {
					return;
				}

				query_string += metaParam;
			} else {
				query_string += request.toQueryString();
			}

			query_string.replace("\"", "");

			RequestManager.getInstance(context).requestPostObject(RequestType.GET_NOTIFICATIONS, request, true,
					query_string, false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reuses the GET_POST_LIKERS type, so the friend list is parsed as a LikersResponse and
	 * delivered to onLikersLoaded, and a failure calls onLikersFailed.
	 */
	public void getFacebookFriends(Context context, FacebookFriendRequest request, LikerListener listener) {
		this.context = context;
		this.listener = listener;

		try {
			String query_string = "/v110/user/fb_friends/";

			if (request.meta != null) {
				String metaParam = Utils.getInstance().mapToQueryString(request.meta);

				if (metaParam == null) {
					return;
				}

				query_string += metaParam;
			} else {
				query_string += request.toQueryString();
			}

			query_string.replace("\"", "");

			RequestManager.getInstance(context).requestPostObject(RequestType.GET_POST_LIKERS, request, true,
					query_string, false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requests /v110/feed/ rather than getFeed's /v2/feed/; paging and GET_FEED delivery are the
	 * same.
	 */
	public void getHomeFeed(Context context, FeedRequest request, FeedListener listener) {
		this.context = context;
		this.listener = listener;

		try {
			String query_string = "/v110/feed/";

			if (request.meta != null) {
				String metaParam = Utils.getInstance().mapToQueryString(request.meta);

				if (metaParam == null) {
					return;
				}

				query_string += metaParam;
			} else {
				query_string += request.toQueryString();
			}

			query_string.replace("\"", "");

			RequestManager.getInstance(context).requestPostObject(RequestType.GET_FEED, request, true, query_string,
					false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null params object requests the bare path; otherwise the JSONObject becomes the query
	 * string, and a null conversion ends the call with no request. The result arrives as
	 * GET_SUGGESTED and is parsed as a FeedResponse for onSuggestedLoaded.
	 */
	public void getSuggestedUsers(Context context, JSONObject params, SuggestedListener listener) {
		this.context = context;
		this.listener = listener;

		try {
			String query_string = "/v110/users/suggested/";

			if (params != null) {
				String qs = Utils.getInstance().mapToQueryString(params);

				if (qs == null) {
					return;
				}

				query_string += qs;
			}

			query_string.replace("\"", "");
			RequestManager.getInstance(context).requestWithQuery(RequestType.GET_SUGGESTED, new QueryModel(), true,
					query_string, false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Logs the follow to two analytics destinations and records a rate-dialog FOLLOW event before
	 * sending. The button stays disabled until a callback runs, so it cannot be pressed again
	 * while the request is out. Results go straight to genericResponseListener through an
	 * anonymous ResponseListener, so the shared listener field is neither read nor replaced.
	 */
	public void followUser(final Context context, int feedCode, int id, final View btnFollow,
			final GenericResponseListener genericResponseListener) {
		this.context = context;
		AnalyticsHelper.getInstance().logToDestination(context, LogDestination.KOCHOVA,
				AnalyticsHelper.GENERIC_USER_FOLLOW, null);
		AnalyticsHelper.getInstance().logToDestination(context, LogDestination.FACEBOOK,
				AnalyticsHelper.GENERIC_USER_FOLLOW, null);
		RateDialogHelper.getInstance(context).recordEvent(RateDialogHelper.WatchedValue.FOLLOW);
		try {
			btnFollow.setEnabled(false);

			// Any feedCode other than -1 is sent as the f query parameter, e.g. id 42 and feedCode
			// 3 give /v1/user/42/follow/?f=3.
			if (feedCode != -1) {
				RequestManager.getInstance(context).requestPost(RequestType.FOLLOW_USER, true,
						"/v1/user/" + id + "/follow/?f=" + feedCode, false, context, new ResponseListener() {

							@Override
							public void onSuccess(RequestType type, String response) {
								btnFollow.setEnabled(true);
								genericResponseListener.GenericResponseSuccess("");
							}

							@Override
							public void onError(RequestType type, VolleyError error) {
								btnFollow.setEnabled(true);
								if (genericResponseListener != null) {
									genericResponseListener.GenericResponseFailed();
								}
							}
						});
			} else {
				RequestManager.getInstance(context).requestPost(RequestType.FOLLOW_USER, true,
						"/v1/user/" + id + "/follow/" + feedCode, false, context, new ResponseListener() {

							@Override
							public void onSuccess(RequestType type, String response) {
								btnFollow.setEnabled(true);
								genericResponseListener.GenericResponseSuccess("");
							}

							@Override
							public void onError(RequestType type, VolleyError error) {
								btnFollow.setEnabled(true);
								genericResponseListener.GenericResponseFailed();
							}
						});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the same request as followUser but reports nothing to the caller. Besides disabling
	 * the button it makes the button and its parent unclickable, and both callbacks restore those
	 * and remove any touch listener set on the button. The parent must be a ViewGroup: otherwise
	 * the cast throws ClassCastException, which the catch only prints, and the button stays
	 * disabled.
	 */
	public void followUserWithView(final Context context, int feedCode, int id, final View btnFollow) {
		this.context = context;
		AnalyticsHelper.getInstance().logToDestination(context, LogDestination.KOCHOVA,
				AnalyticsHelper.GENERIC_USER_FOLLOW, null);
		AnalyticsHelper.getInstance().logToDestination(context, LogDestination.FACEBOOK,
				AnalyticsHelper.GENERIC_USER_FOLLOW, null);
		RateDialogHelper.getInstance(context).recordEvent(RateDialogHelper.WatchedValue.FOLLOW);
		try {
			btnFollow.setEnabled(false);
			btnFollow.setClickable(false);
			((ViewGroup) btnFollow.getParent()).setClickable(false);

			if (feedCode != -1) {
				RequestManager.getInstance(context).requestPost(RequestType.FOLLOW_USER, true,
						"/v1/user/" + id + "/follow/?f=" + feedCode, false, context, new ResponseListener() {

							@Override
							public void onSuccess(RequestType type, String response) {
								btnFollow.setClickable(true);
								btnFollow.setEnabled(true);
								btnFollow.setClickable(true);
								btnFollow.setOnTouchListener(null);
								((ViewGroup) btnFollow.getParent()).setClickable(true);
							}

							@Override
							public void onError(RequestType type, VolleyError error) {
								btnFollow.setClickable(true);
								btnFollow.setEnabled(true);
								btnFollow.setClickable(true);
								btnFollow.setOnTouchListener(null);
								((ViewGroup) btnFollow.getParent()).setClickable(true);
							}
						});
			} else {
				RequestManager.getInstance(context).requestPost(RequestType.FOLLOW_USER, true,
						"/v1/user/" + id + "/follow/" + feedCode, false, context, new ResponseListener() {

							@Override
							public void onSuccess(RequestType type, String response) {
								btnFollow.setClickable(true);
								btnFollow.setEnabled(true);
								btnFollow.setClickable(true);
								btnFollow.setOnTouchListener(null);
								((ViewGroup) btnFollow.getParent()).setClickable(true);
							}

							@Override
							public void onError(RequestType type, VolleyError error) {
								btnFollow.setClickable(true);
								btnFollow.setEnabled(true);
								btnFollow.setClickable(true);
								btnFollow.setOnTouchListener(null);
								((ViewGroup) btnFollow.getParent()).setClickable(true);
							}
						});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reuses the FOLLOW_USER type; with feedCode -1 the path has no query, e.g. id 42 gives
	 * /v1/user/42/unfollow/. Both callbacks only re-enable the button, so the caller learns
	 * nothing of the outcome.
	 */
	public void unfollowUser(final Context context, int feedCode, int id, final View btnUnfollow) {
		this.context = context;
		try {
			btnUnfollow.setEnabled(false);
			if (feedCode != -1) {
				RequestManager.getInstance(context).requestPost(RequestType.FOLLOW_USER, true,
						"/v1/user/" + id + "/unfollow/?f=" + feedCode, false, context, new ResponseListener() {

							@Override
							public void onSuccess(RequestType type, String response) {
								btnUnfollow.setEnabled(true);
							}

							@Override
							public void onError(RequestType type, VolleyError error) {
								btnUnfollow.setEnabled(true);
							}
						});
			} else {
				RequestManager.getInstance(context).requestPost(RequestType.FOLLOW_USER, true,
						"/v1/user/" + id + "/unfollow/", false, context, new ResponseListener() {

							@Override
							public void onSuccess(RequestType type, String response) {
								btnUnfollow.setEnabled(true);
							}

							@Override
							public void onError(RequestType type, VolleyError error) {
								btnUnfollow.setEnabled(true);
							}
						});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same request and button handling as unfollowUser, but success calls GenericResponseSuccess
	 * with an empty string and failure calls GenericResponseFailed on the given listener.
	 */
	public void unfollowUserWithCallback(final Context context, int feedCode, int id, final View btnUnfollow,
			final GenericResponseListener genericResponseListener) {
		this.context = context;
		try {
			btnUnfollow.setEnabled(false);
			if (feedCode != -1) {
				RequestManager.getInstance(context).requestPost(RequestType.FOLLOW_USER, true,
						"/v1/user/" + id + "/unfollow/?f=" + feedCode, false, context, new ResponseListener() {

							@Override
							public void onSuccess(RequestType type, String response) {
								btnUnfollow.setEnabled(true);
								genericResponseListener.GenericResponseSuccess("");
							}

							@Override
							public void onError(RequestType type, VolleyError error) {
								btnUnfollow.setEnabled(true);
								genericResponseListener.GenericResponseFailed();
							}
						});
			} else {
				RequestManager.getInstance(context).requestPost(RequestType.FOLLOW_USER, true,
						"/v1/user/" + id + "/unfollow/", false, context, new ResponseListener() {

							@Override
							public void onSuccess(RequestType type, String response) {
								btnUnfollow.setEnabled(true);
								genericResponseListener.GenericResponseSuccess("");
							}

							@Override
							public void onError(RequestType type, VolleyError error) {
								btnUnfollow.setEnabled(true);
								genericResponseListener.GenericResponseFailed();
							}
						});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Analytics
	public void likePost(Context context, int feedCode, int list, int otherMode, int viewMode,
			int listCount, int duration, int id, LikeOrUnLikeListener listener) {
		this.context = context;
		this.listener = listener;
		// Analytics and the rate-dialog LIKE event are recorded before the request, so a like that
		// fails is still counted.
		AnalyticsHelper.getInstance().logToDestination(context, LogDestination.KOCHOVA,
				AnalyticsHelper.GENERIC_POST_LIKE, null);
		AnalyticsHelper.getInstance().logToDestination(context, LogDestination.FACEBOOK,
				AnalyticsHelper.GENERIC_POST_LIKE, null);
		RateDialogHelper.getInstance(context).recordEvent(RateDialogHelper.WatchedValue.LIKE);
		try {
			// With a feed code, six counters go into the query in fixed order, formatted with the
			// en-US locale so the digits stay ASCII whatever the device locale. For example f 3, l
			// 1, om 0, vl 2, lc 10 and d 1500 on post 42 give
			// /v1/post/42/like/?f=3&l=1&om=0&vl=2&lc=10&d=1500.
			if (feedCode != -1) {
				String query_string = String.format(new Locale("en", "US"), "?f=%d&l=%d&om=%d&vl=%d&lc=%d&d=%d",
						feedCode, list, otherMode, viewMode, listCount, duration);

				RequestManager.getInstance(context).requestPost(RequestType.LIKE_POST, true,
						"/v1/post/" + id + "/like/" + query_string, false, context, this);
			} else {
				RequestManager.getInstance(context).requestPost(RequestType.LIKE_POST, true,
						"/v1/post/" + id + "/like/", false, context, this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the same query as likePost but logs no analytics. UNLIKE_POST success calls the same
	 * onLikeChanged, and LikeOrUnLikeListener has no failure method.
	 */
	public void unlikePost(Context context, int feedCode, int list, int otherMode, int viewMode, int listCount,
			int duration, int id, LikeOrUnLikeListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			if (feedCode != -1) {
				String query_string = String.format(new Locale("en", "US"), "?f=%d&l=%d&om=%d&vl=%d&lc=%d&d=%d",
						feedCode, list, otherMode, viewMode, listCount, duration);
				RequestManager.getInstance(context).requestPost(RequestType.UNLIKE_POST, true,
						"/v1/post/" + id + "/unlike/" + query_string, false, context, this);
			} else {
				RequestManager.getInstance(context).requestPost(RequestType.UNLIKE_POST, true,
						"/v1/post/" + id + "/unlike/", false, context, this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts the SendCommentRequest to the post's comment path. Success parses the body into a
	 * JSONObject for onCommentSent; an unparsable body is printed and no callback follows.
	 */
	public void sendComment(Context context, SendCommentRequest request, int id, SendCommentListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			RequestManager.getInstance(context).requestPostObject(RequestType.SEND_COMMENT, request, true,
					"/v1/post/" + id + "/comment/create/", false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void searchUsers(Context context, String query, UserSearchListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			// The term goes through SearchRequest.q and its toQueryString, so any encoding of the
			// term is that model's. Success gives a SearchUserResponse to UserSearchSucceed.
			SearchRequest request = new SearchRequest();
			request.q = query;
			RequestManager.getInstance(context).requestWithQuery(RequestType.SEARCH_USER, new QueryModel(), true,
					"/v1/user/search/" + request.toQueryString(), false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void searchTopics(Context context, String query, TopicSearchListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			// Built the same way as searchUsers; success gives a SearchTopicResponse to
			// TopicSearchSucceed.
			SearchRequest request = new SearchRequest();
			request.q = query;
			RequestManager.getInstance(context).requestWithQuery(RequestType.SEARCH_TOPIC, new QueryModel(), true,
					"/v1/topic/search/" + request.toQueryString(), false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a DELETE typed GENERIC. The GENERIC cases call back only a GenericResponseListener, so
	 * a LikeOrUnLikeListener hears of the result only if it also implements that interface.
	 */
	public void deleteComment(Context context, int comment_id, LikeOrUnLikeListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			RequestManager.getInstance(context).delete(RequestType.GENERIC, null, true,
					"/v1/comment/" + comment_id + "/delete/", false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks the comment as spam; the same GENERIC caveat as deleteComment applies to the
	 * LikeOrUnLikeListener.
	 */
	public void reportComment(Context context, int commentId, LikeOrUnLikeListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			RequestManager.getInstance(context).requestPostJson(RequestType.GENERIC, null, true,
					"/v1/comment/" + commentId + "/spam/", false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passes the given token explicitly to requestPostWithToken. new String(token) copies it and
	 * throws NullPointerException on a null token, which the catch only prints, so nothing is
	 * sent; the GENERIC caveat of deleteComment applies to the listener.
	 */
	public void logout(Context context, String token, LikeOrUnLikeListener listener) {
		this.context = context;
		this.listener = listener;

		try {
			RequestManager.getInstance(context).requestPostWithToken(RequestType.GENERIC, new String(token), null, true,
					"/v1/logout/", false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Typed GENERIC; the raw body reaches GenericResponseSuccess.
	 */
	public void sharePost(Context context, int id, GenericResponseListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			RequestManager.getInstance(context).requestWithQuery(RequestType.GENERIC, null, true,
					"/v110/share/post/" + id + "/", false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Leaves the listener field as it is. onSuccess has no DECLINE_USER case, so a success is
	 * dropped, while a failure can still show the dialogs of onError.
	 */
	public void declineSuggestedUser(Context context, int userId) {
		this.context = context;
		try {
			RequestManager.getInstance(context).requestPost(RequestType.DECLINE_USER, true,
					"/v110/user/" + userId + "/suggest_decline/", false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Success builds a Profile from the body for onProfileLoaded. ProfileListener has no failure
	 * method, and an exception while queuing is swallowed without being printed.
	 */
	public void getProfile(Context context, int id, ProfileListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			RequestManager.getInstance(context).requestWithQuery(RequestType.GET_PROFILE, new QueryModel(), true,
					"/v110/user/" + id + "/", false, context, this);
		} catch (Exception e) {
			
		}
	}

	/**
	 * id goes into the p parameter as given, without encoding; the raw body reaches
	 * GenericResponseSuccess.
	 */
	public void getPostById(Context context, String id, GenericResponseListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			RequestManager.getInstance(context).requestWithQuery(RequestType.GENERIC, new QueryModel(), true,
					"/v110/post/?p=" + id, true, context, this);
		} catch (Exception e) {
			
		}
	}

	public void fetchUsernameSuggestions(Context context, String firstName, String lastName, String email,
			GenericResponseListener listener) {
		this.context = context;
		this.listener = listener;
		// The raw arguments stay as fallbacks in case encoding fails.
		String utfFirstName = firstName;
		String utfLastName = lastName;
		String utfEmail = email;
		try {
			// The names and the email are URL-encoded, and if UTF-8 were unsupported the raw
			// values would be sent.
			utfFirstName = URLEncoder.encode(firstName, "utf-8");
			utfLastName = URLEncoder.encode(lastName, "utf-8");
			utfEmail = URLEncoder.encode(email, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		try {

			// For example a first name of Ana María is sent as Ana+Mar%C3%ADa, since URLEncoder
			// writes spaces as plus signs. A null argument makes URLEncoder throw
			// NullPointerException, which the first catch does not handle, so it leaves this
			// method.
			RequestManager.getInstance(context).requestWithQuery(RequestType.GENERIC, new QueryModel(), true,
					"/v110/username_suggestions/" + "?first_name=" + utfFirstName + "&last_name=" + utfLastName
							+ "&email=" + utfEmail,
					true, context, this);
		} catch (Exception e) {
			
		}
	}

	/**
	 * tf is added only when topic_filter is not -1, and f only inside that case, so a feed code
	 * alone is dropped.
	 */
	public void getTopic(Context context, int id, int topic_filter, int feedCode,
			GenericResponseListener listener) {
		this.context = context;
		this.listener = listener;

		// Traced: id 5, tf 2 and f 7 give /v110/topic/5/?tf=2&f=7, while tf -1 and f 7 give
		// /v110/topic/5/ with no query.
		String queryString = "";
		if (topic_filter != -1) {
			queryString += "?tf=" + topic_filter;

			if (feedCode != -1) {
				queryString += "&f=" + feedCode;
			}
		}

		try {

			RequestManager.getInstance(context).requestWithQuery(RequestType.GENERIC, new QueryModel(), true,
					"/v110/topic/" + id + "/" + queryString, true, context, this);
		} catch (Exception e) {
			
		}
	}

	/**
	 * Same paging rule as getFeed, but sent with requestWithQuery and an empty QueryModel; the
	 * result comes back as GET_POST_LIKERS.
	 */
	public void getPostLikers(Context context, int id, LikerListener listener, LikersRequest request) {
		this.context = context;
		this.listener = listener;
		try {
			String query_string = "/v110/post/" + id + "/likers/";

			if (request.meta != null) {
				String metaParam = Utils.getInstance().mapToQueryString(request.meta);

				if (metaParam == null) {
					return;
				}

				query_string += metaParam;
			} else {
				query_string += request.toQueryString();
			}

			query_string.replace("\"", "");

			RequestManager.getInstance(context).requestWithQuery(RequestType.GET_POST_LIKERS, new QueryModel(), true,
					query_string, false, context, this);
		} catch (Exception e) {
			
		}
	}

	/**
	 * Followers share the GET_POST_LIKERS type, so they arrive as a LikersResponse through
	 * onLikersLoaded, and failures reach onLikersFailed.
	 */
	public void getUserFollowers(Context context, int id, LikerListener listener, LikersRequest request) {
		this.context = context;
		this.listener = listener;
		try {
			String query_string = "/v110/user/" + id + "/followers/";
			if (request.meta != null) {
				String metaParam = Utils.getInstance().mapToQueryString(request.meta);

				if (metaParam == null) {
					return;
				}

				query_string += metaParam;
			} else {
				query_string += request.toQueryString();
			}

			query_string.replace("\"", "");

			RequestManager.getInstance(context).requestWithQuery(RequestType.GET_POST_LIKERS, new QueryModel(), true,
					query_string, false, context, this);
		} catch (Exception e) {
			
		}
	}

	/**
	 * Followings reuse the likers type and paging exactly as getUserFollowers does.
	 */
	public void getUserFollowings(Context context, int id, LikerListener listener, LikersRequest request) {
		this.context = context;
		this.listener = listener;
		try {
			String query_string = "/v110/user/" + id + "/followings/user/";
			if (request.meta != null) {
				String metaParam = Utils.getInstance().mapToQueryString(request.meta);

				if (metaParam == null) {
					return;
				}

				query_string += metaParam;
			} else {
				query_string += request.toQueryString();
			}

			query_string.replace("\"", "");

			RequestManager.getInstance(context).requestWithQuery(RequestType.GET_POST_LIKERS, new QueryModel(), true,
					query_string, false, context, this);
		} catch (Exception e) {
			
		}
	}

	/**
	 * No paging parameters are sent. Success builds a CommentResponse; failure reaches
	 * onCommentsFailed.
	 */
	public void getComments(Context context, int id, CommentListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			RequestManager.getInstance(context).requestWithQuery(RequestType.GET_COMMENTS, new QueryModel(), true,
					"/v110/post/" + id + "/comments/", false, context, this);
		} catch (Exception e) {
			
		}
	}

	/**
	 * A null request fetches the bare path, like getPopularTopicsDefault. The result arrives as
	 * GET_DISCOVER, is parsed as a SearchTopicResponse for DiscoverSuccess, and a failure calls
	 * DiscoverFailed.
	 */
	public void getPopularTopics(Context context, DiscoverListener listener, JSONObject request) {
		this.context = context;
		this.listener = listener;
		try {
			String query_string = "/v110/topics/popular/";

			if (request != null) {
				String qs = Utils.getInstance().mapToQueryString(request);

				if (qs == null) {
					return;
				}

				query_string += qs;
			}
			query_string.replace("\"", "");

			RequestManager.getInstance(context).requestWithQuery(RequestType.GET_DISCOVER, new QueryModel(), true,
					query_string, false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Last FeedRequest given to getAdvancedFeed, kept so that the delayed retry in onSuccess can
	 * resend it with the same paging state.
	 */
	private FeedRequest request;

	/**
	 * requestCount is static and nothing in this class resets it, so the retry limit spans every
	 * ScorpApi instance for the life of the process.
	 */
	public void getAdvancedFeed(Context context, FeedRequest request, FeedListener listener) {
		this.context = context;
		this.listener = listener;
		this.request = request;
		try {

			// requestCount is read before a retry increments it, so the first request and its up
			// to three retries go out with phs 1 (counts 0, 0, 1, 2); a new call after the count
			// reaches 3 sends phs 0. Outside signup phs stays as the caller set it.
			if (Scorp.getInstance().fromSignUp) {
				if (requestCount < 3) {
					request.phs = 1;
				} else {
					request.phs = 0;
				}
			}

			String query_string = "/v110/advanced_feed/";
			if (request.meta != null) {
				String metaParam = Utils.getInstance().mapToQueryString(request.meta);

				if (metaParam == null) {
					return;
				}

				query_string += metaParam;
			} else {
				query_string += request.toQueryString();
			}

			query_string.replace("\"", "");
			// Typed GET_FEED_ADVANCED rather than GET_FEED, so that onSuccess can apply its retry
			// rule before delivering.
			RequestManager.getInstance(context).requestPostObject(RequestType.GET_FEED_ADVANCED, request, true,
					query_string, false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The topic, audio and user post lists below share getFeed's paging rule and GET_FEED
	 * delivery, differing only in path; topic 9 without meta gives /v110/topic/9/posts/popular/
	 * followed by request.toQueryString().
	 */
	public void getTopicPopularPosts(Context context, FeedRequest request, int id, FeedListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			String query_string = "/v110/topic/" + id + "/posts/popular/";
			if (request.meta != null) {
				String metaParam = Utils.getInstance().mapToQueryString(request.meta);

				if (metaParam == null) {
					return;
				}

				query_string += metaParam;
			} else {
				query_string += request.toQueryString();
			}
			query_string.replace("\"", "");

			RequestManager.getInstance(context).requestPostObject(RequestType.GET_FEED, request, true, query_string,
					false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gets topic posts that were created recently.
	 */
	public void getTopicRecentPosts(Context context, FeedRequest request, int id, FeedListener listener) {
		// Paging and delivery are the same as in getTopicPopularPosts.
		this.context = context;
		this.listener = listener;
		try {
			String query_string = "/v110/topic/" + id + "/posts/recent/";
			if (request.meta != null) {
				String metaParam = Utils.getInstance().mapToQueryString(request.meta);

				if (metaParam == null) {
					return;
				}

				query_string += metaParam;
			} else {
				query_string += request.toQueryString();
			}

			query_string.replace("\"", "");

			RequestManager.getInstance(context).requestPostObject(RequestType.GET_FEED, request, true, query_string,
					false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gets topic posts that are trending.
	 */
	public void getTopicTrendingPosts(Context context, FeedRequest request, int id, FeedListener listener) {
		// Paging and delivery are the same as in getTopicPopularPosts.
		this.context = context;
		this.listener = listener;
		try {
			String query_string = "/v110/topic/" + id + "/posts/trending/";
			if (request.meta != null) {
				String metaParam = Utils.getInstance().mapToQueryString(request.meta);

				if (metaParam == null) {
					return;
				}

				query_string += metaParam;
			} else {
				query_string += request.toQueryString();
			}
			query_string.replace("\"", "");

			RequestManager.getInstance(context).requestPostObject(RequestType.GET_FEED, request, true, query_string,
					false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The audio id takes the place of the topic id; otherwise this works like
	 * getTopicPopularPosts.
	 */
	public void getAudioPopularPosts(Context context, FeedRequest request, int audioId, FeedListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			String query_string = "/v110/audio/" + audioId + "/posts/popular/";
			if (request.meta != null) {
				String metaParam = Utils.getInstance().mapToQueryString(request.meta);

				if (metaParam == null) {
					return;
				}

				query_string += metaParam;
			} else {
				query_string += request.toQueryString();
			}

			query_string.replace("\"", "");

			RequestManager.getInstance(context).requestPostObject(RequestType.GET_FEED, request, true, query_string,
					false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Recent posts for the audio id, paged and delivered like the other post lists.
	 */
	public void getAudioRecentPosts(Context context, FeedRequest request, int audioId, FeedListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			String query_string = "/v110/audio/" + audioId + "/posts/recent/";
			if (request.meta != null) {
				String metaParam = Utils.getInstance().mapToQueryString(request.meta);

				if (metaParam == null) {
					return;
				}

				query_string += metaParam;
			} else {
				query_string += request.toQueryString();
			}

			query_string.replace("\"", "");

			RequestManager.getInstance(context).requestPostObject(RequestType.GET_FEED, request, true, query_string,
					false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Trending posts for the audio id, paged and delivered like the other post lists.
	 */
	public void getAudioTrendingPosts(Context context, FeedRequest request, int audioId, FeedListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			String query_string = "/v110/audio/" + audioId + "/posts/trending/";
			if (request.meta != null) {
				String metaParam = Utils.getInstance().mapToQueryString(request.meta);

				if (metaParam == null) {
					return;
				}

				query_string += metaParam;
			} else {
				query_string += request.toQueryString();
			}

			query_string.replace("\"", "");

			RequestManager.getInstance(context).requestPostObject(RequestType.GET_FEED, request, true, query_string,
					false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Typed GENERIC, so the raw body reaches GenericResponseSuccess; an exception while queuing is
	 * swallowed without being printed.
	 */
	public void getAudio(Context context, int id, GenericResponseListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			RequestManager.getInstance(context).requestWithQuery(RequestType.GENERIC, new QueryModel(), true,
					"/v110/audio/" + id + "/", true, context, this);
		} catch (Exception e) {
			
		}
	}

	/**
	 * The user's own posts arrive as a FeedResponse through onFeedLoaded.
	 */
	public void getUserPosts(Context context, FeedRequest request, int id, FeedListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			String query_string = "/v110/user/" + id + "/posts/";
			if (request.meta != null) {
				String metaParam = Utils.getInstance().mapToQueryString(request.meta);

				if (metaParam == null) {
					return;
				}

				query_string += metaParam;
			} else {
				query_string += request.toQueryString();
			}

			query_string.replace("\"", "");

			RequestManager.getInstance(context).requestPostObject(RequestType.GET_FEED, request, true, query_string,
					false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts the user liked are loaded as a feed with the same paging rule.
	 */
	public void getUserLikes(Context context, FeedRequest request, int id, FeedListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			String query_string = "/v110/user/" + id + "/likes/";
			if (request.meta != null) {
				String metaParam = Utils.getInstance().mapToQueryString(request.meta);

				if (metaParam == null) {
					return;
				}

				query_string += metaParam;
			} else {
				query_string += request.toQueryString();
			}

			query_string.replace("\"", "");

			RequestManager.getInstance(context).requestPostObject(RequestType.GET_FEED, request, true, query_string,
					false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requests the same path as getPopularTopics with no parameters.
	 */
	public void getPopularTopicsDefault(Context context, DiscoverListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			RequestManager.getInstance(context).requestWithQuery(RequestType.GET_DISCOVER, new QueryModel(), true,
					"/v110/topics/popular/", false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Success calls onProfileUpdated without passing the body. onError has no UPDATE_PROFILE case,
	 * so a failure shows at most a dialog.
	 */
	public void updateProfile(Context context, UpdateProfileListener listener, JSONObject request) {
		this.context = context;
		this.listener = listener;
		try {

			RequestManager.getInstance(context).requestPostJson(RequestType.UPDATE_PROFILE, request, true,
					"/v1/user/patch/", true, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Typed GENERIC with no body; the outcome reaches GenericResponseSuccess or
	 * GenericResponseFailed.
	 */
	public void removeProfilePicture(Context context, GenericResponseListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			RequestManager.getInstance(context).requestPostJson(RequestType.GENERIC, null, true,
					"/v1/user/profile_picture/remove/", true, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * data is posted as JSON, and the outcome goes to the generic callbacks.
	 */
	public void closeAccount(Context context, GenericResponseListener listener, JSONObject data) {
		this.context = context;
		this.listener = listener;
		try {
			RequestManager.getInstance(context).requestPostJson(RequestType.GENERIC, data, true,
					"/v110/user/account_close/", true, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a DELETE for the post; the outcome goes to the generic callbacks.
	 */
	public void deletePost(Context context, int id, GenericResponseListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			RequestManager.getInstance(context).delete(RequestType.GENERIC, null, true, "/v1/post/" + id + "/delete/",
					false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts the chosen content group as JSON and reports through the generic callbacks.
	 */
	public void updateContentGroup(Context context, GenericResponseListener listener, JSONObject data) {
		this.context = context;
		this.listener = listener;
		try {
			RequestManager.getInstance(context).requestPostJson(RequestType.GENERIC, data, true,
					"/v110/user/content_group/", false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends data as JSON, typed GENERIC.
	 */
	public void initFacebookInvite(Context context, GenericResponseListener listener, JSONObject data) {
		this.context = context;
		this.listener = listener;
		try {
			RequestManager.getInstance(context).requestPostJson(RequestType.GENERIC, data, true,
					"/v110/fb_invite/init/", false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Typed GENERIC rather than FACEBOOK_CONNECT, so the result reaches GenericResponseSuccess as
	 * a raw string and the FACEBOOK_CONNECT case in onSuccess is not used.
	 */
	public void connectFacebook(Context context, GenericResponseListener listener, JSONObject data) {
		this.context = context;
		this.listener = listener;
		try {
			RequestManager.getInstance(context).requestPostJson(RequestType.GENERIC, data, true,
					"/v104/user/facebook_connect/", false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void checkUsername(Context context, CheckUsernameListener listener, String query) {
		this.context = context;
		this.listener = listener;
		try {
			JSONObject data = new JSONObject();
			data.put("text", query);
			// All four validation calls use CHECK_USERNAME, so they share its handling. They never
			// get an error dialog, and the server's JSON body goes to onCheckUsernameSuccess or
			// onCheckUsernameFailed. A failure with no body passes an empty object.
			RequestManager.getInstance(context).requestPostJson(RequestType.CHECK_USERNAME, data, false,
					"/v110/validation/username/", false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a service request to validate the email address. If the
	 * context.listener is set up, will proceed to receive notification on
	 * succeed or on failure.
	 * 
	 * @param context
	 * @param listener
	 * @param query
	 */
	public void checkEmail(Context context, CheckUsernameListener listener, String query) {
		this.context = context;
		this.listener = listener;
		try {
			JSONObject data = new JSONObject();
			data.put("text", query);
			RequestManager.getInstance(context).requestPostJson(RequestType.CHECK_USERNAME, data, false,
					"/v110/validation/email/", false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a service request to validate the password. If the
	 * context.listener is set up, will proceed to receive notification on
	 * succeed or on failure.
	 * 
	 * @param context
	 * @param listener
	 * @param query
	 *            , the password to be validated.
	 */
	public void checkPassword(Context context, CheckUsernameListener listener, String query) {
		this.context = context;
		this.listener = listener;
		try {
			JSONObject data = new JSONObject();
			data.put("text", query);
			RequestManager.getInstance(context).requestPostJson(RequestType.CHECK_USERNAME, data, false,
					"/v110/validation/password/", false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a service request to validate the full name. If the
	 * context.listener is set up, will proceed to receive notification on
	 * succeed or on failure.
	 * 
	 * @param context
	 * @param listener
	 * @param query
	 */
	public void checkFullName(Context context, CheckUsernameListener listener, String query) {
		this.context = context;
		this.listener = listener;
		try {
			JSONObject data = new JSONObject();
			data.put("text", query);
			RequestManager.getInstance(context).requestPostJson(RequestType.CHECK_USERNAME, data, false,
					"/v110/validation/fullname/", false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * FORGOT_PASSWORD is handled like GENERIC in both switches: raw body to
	 * GenericResponseSuccess, or GenericResponseFailed on error.
	 */
	public void forgotPassword(Context context, GenericResponseListener listener, JSONObject data) {
		this.context = context;
		this.listener = listener;
		try {
			RequestManager.getInstance(context).requestPostJson(RequestType.FORGOT_PASSWORD, data, true,
					"/v1/forgot_password/", false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * DEVICE_REGISTER success calls GenericResponseSuccess. On error the parsed-body dialogs are
	 * skipped for this type, though the generic warning can still appear, and onError has no
	 * DEVICE_REGISTER case, so GenericResponseFailed is not called.
	 */
	public void registerDevice(Context context, GenericResponseListener listener, JSONObject data) {
		this.context = context;
		this.listener = listener;
		try {
			RequestManager.getInstance(context).requestPostJson(RequestType.DEVICE_REGISTER, data, true,
					"/v110/device/register/", false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts the share-privacy setting as JSON, typed GENERIC.
	 */
	public void updateSharePrivacy(Context context, GenericResponseListener listener, JSONObject data) {
		this.context = context;
		this.listener = listener;
		try {
			RequestManager.getInstance(context).requestPostJson(RequestType.GENERIC, data, true,
					"/v110/user/privacy/share/post/", true, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts the private-message privacy setting as JSON, typed GENERIC.
	 */
	public void updateChatPrivacy(Context context, GenericResponseListener listener, JSONObject data) {
		this.context = context;
		this.listener = listener;
		try {
			RequestManager.getInstance(context).requestPostJson(RequestType.GENERIC, data, true,
					"/v110/user/privacy/chat/private_message/", true, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds f to the path only when feedCode is not -1, e.g. feedCode 4 gives
	 * .../anonymous_message/?f=4.
	 */
	public void updateAnonymousMessagePrivacy(Context context, GenericResponseListener listener, int feedCode,
			JSONObject data) {
		this.context = context;
		this.listener = listener;
		try {
			if (feedCode != -1) {
				RequestManager.getInstance(context).requestPostJson(RequestType.GENERIC, data, true,
						"/v110/user/privacy/chat/anonymous_message/?f=" + feedCode, true, context, this);
			} else {
				RequestManager.getInstance(context).requestPostJson(RequestType.GENERIC, data, true,
						"/v110/user/privacy/chat/anonymous_message/", true, context, this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * POSTs to the user's block path with requestPost, typed GENERIC; unblockUser mirrors it.
	 */
	public void blockUser(Context context, GenericResponseListener listener, JSONObject data, int targetUserId) {
		this.context = context;
		this.listener = listener;
		try {
			RequestManager.getInstance(context).requestPost(RequestType.GENERIC, true,
					"/v110/user/" + targetUserId + "/block/", true, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reports the user with a bare POST; the outcome reaches the generic callbacks.
	 */
	public void reportUser(Context context, GenericResponseListener listener, int targetUserId) {
		this.context = context;
		this.listener = listener;
		try {
			RequestManager.getInstance(context).requestPost(RequestType.GENERIC, true,
					"/v110/user/" + targetUserId + "/report/", true, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * data is posted as JSON to the change-password path and the outcome reaches the generic
	 * callbacks.
	 */
	public void changePassword(Context context, GenericResponseListener listener, JSONObject data) {
		this.context = context;
		this.listener = listener;
		try {
			RequestManager.getInstance(context).requestPostJson(RequestType.GENERIC, data, true,
					"/v1/change_password/", true, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counterpart of blockUser on the unblock path.
	 */
	public void unblockUser(Context context, GenericResponseListener listener, JSONObject data, int targetUserId) {
		this.context = context;
		this.listener = listener;
		try {
			RequestManager.getInstance(context).requestPost(RequestType.GENERIC, true,
					"/v110/user/" + targetUserId + "/unblock/", true, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks the post as spam through a bodiless JSON post typed GENERIC.
	 */
	public void reportPost(Context context, int postId, GenericResponseListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			RequestManager.getInstance(context).requestPostJson(RequestType.GENERIC, null, true,
					"/v1/post/" + postId + "/spam/", false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts the comment privacy setting as JSON, typed GENERIC.
	 */
	public void updateCommentPrivacy(Context context, GenericResponseListener listener, JSONObject data) {
		this.context = context;
		this.listener = listener;
		try {
			RequestManager.getInstance(context).requestPostJson(RequestType.GENERIC, data, true,
					"/v110/user/privacy/comment/", true, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Bodiless JSON post typed GENERIC; unstalkUser is its counterpart.
	 */
	public void stalkUser(Context context, GenericResponseListener listener, int id) {
		this.context = context;
		this.listener = listener;
		try {
			RequestManager.getInstance(context).requestPostJson(RequestType.GENERIC, null, true,
					"/v110/user/" + id + "/stalk/", false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counterpart of stalkUser on the unstalk path.
	 */
	public void unstalkUser(Context context, GenericResponseListener listener, int id) {
		this.context = context;
		this.listener = listener;
		try {
			RequestManager.getInstance(context).requestPostJson(RequestType.GENERIC, null, true,
					"/v110/user/" + id + "/unstalk/", false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * productType goes into the query as given; passing PRODUCT_TYPE_BOOST gives ?product_type=1.
	 * Success builds a CoinPurchaseList for onIapProductsLoaded, failure calls
	 * onIapProductsFailed, and an exception while queuing is swallowed.
	 */
	public void getIapProducts(Context context, int productType, GetIAPProductsListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			RequestManager.getInstance(context).requestWithQuery(RequestType.COIN_PRODUCT_LIST, new QueryModel(), true,
					"/v110/inapp_purchase/android/products/?product_type=" + productType, false, context, this);
		} catch (Exception e) {

		}
	}

	/**
	 * Posts the ValidatePurchaseRequest model typed GENERIC, so the raw body reaches
	 * GenericResponseSuccess.
	 */
	public void validatePurchase(Context context, ValidatePurchaseRequest request, GenericResponseListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			RequestManager.getInstance(context).requestPostObject(RequestType.GENERIC, request, true,
					"/v110/inapp_purchase/android/validate/", true, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the same request model as validatePurchase to the consume path. Success wraps the body
	 * in ConsumeCoinResponse; failure calls onConsumeCoinFailed.
	 */
	public void consumeCoin(Context context, ValidatePurchaseRequest request, ConsumeCoinListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			RequestManager.getInstance(context).requestPostObject(RequestType.CONSUME_COIN, request, true,
					"/v110/inapp_purchase/android/consume/", true, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The long id is written with String.valueOf into the path, e.g. 77 gives
	 * /v110/gift_notification/77/snap_video_opened/.
	 */
	public void openGiftSnapVideo(Context context, long giftNotificationId, GenericResponseListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			RequestManager.getInstance(context).requestPostJson(RequestType.GENERIC, null, true,
					"/v110/gift_notification/" + String.valueOf(giftNotificationId) + "/snap_video_opened/", false,
					context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Success parses BoostSwipeableArea with Gson. onBoostSwipeableFailed is called only from the
	 * first part of onError, when the error has no body and a status other than 400, 401 or 429.
	 */
	public void getBoostSwipeableArea(Context context, BoostSwipeableListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			RequestManager.getInstance(context).requestWithQuery(RequestType.BOOST_SWIPEABLE_AREA, null, true,
					"/v110/boost/swipeable_area/", false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Success parses BoostPurchasePageResponse with Gson for onBoostPurchaseDataLoaded; the
	 * listener has no failure method.
	 */
	public void getBoostPurchaseData(Context context, BoostPurchasePageResponseListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			RequestManager.getInstance(context).requestWithQuery(RequestType.BOOST_PURCHASE_DATA, null, true,
					"/v110/boost/purchase_data/", true, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Without meta the bare inbox path is requested. onConversationInboxFailed is called only for
	 * a failure with no body and a status other than 400, 401 or 429.
	 */
	public void getConversationInbox(Context context, ConversationInboxResponse.Meta meta,
			ConversationInboxResponseListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			String query_string = "/v110/conversation/inbox/";
			if (meta != null) {
				// The Meta is serialized with Gson and rebuilt as a JSONObject; next is then
				// replaced by meta.next itself, so the nested cursor that onSuccess stored as an
				// org.json object reaches mapToQueryString unchanged rather than as Gson's
				// serialization of it.
				String metaJson = new Gson().toJson(meta);
				JSONObject metaObject = new JSONObject(metaJson);
				metaObject.remove("next");
				metaObject.put("next", meta.next);
				String metaParam = Utils.getInstance().mapToQueryString(metaObject);

				if (metaParam == null) {
					return;
				}

				query_string = "/v110/conversation/inbox/" + metaParam;
			}

			query_string.replace("\"", "");

			RequestManager.getInstance(context).requestWithQuery(RequestType.CONVERSATION_INBOX, new QueryModel(), true,
					query_string, false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A non-null userId selects the user form, e.g. userId 12 and through 3 give
	 * /v110/user/12/conversation/?through=3, and a null through is written as null. Otherwise the
	 * conversationId form /v110/conversation/{id}/ is used.
	 */
	public void getConversation(Context context, Integer userId, Integer through, String conversationId,
			ConversationResponseListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			String query_string = userId != null ? "/v110/user/" + userId + "/conversation/?through=" + through
					: "/v110/conversation/" + conversationId + "/";
			RequestManager.getInstance(context).requestWithQuery(RequestType.CONVERSATION, null, true, query_string,
					true, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The conversation id and snap id are joined into the path, and a null snapId is written as
	 * null.
	 */
	public void openConversationSnap(Context context, String conversationId, Long snapId,
			GenericResponseListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			String query_string = "/v110/conversation/" + conversationId + "/" + snapId + "/open_snap/";
			RequestManager.getInstance(context).requestPostJson(RequestType.GENERIC, null, true, query_string, false,
					context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gets the packets of a conversation, paging forward when loadNext is set
	 * and backward otherwise.
	 */
	public void getConversationPackets(Context context, String conversationId,
			ConversationChatPacketResponse.Meta meta, Boolean loadNext,
			ConversationChatPacketResponseListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			String query_string = "/v110/conversation/" + conversationId + "/packets/";
			if (meta != null) {
				String metaJson = new Gson().toJson(meta);
				JSONObject metaObject = new JSONObject(metaJson);
				// Both cursors are removed and only the one for the chosen direction is put back,
				// so loadNext true sends only next and false sends only previous. A null loadNext
				// throws NullPointerException on unboxing, which the outer catch prints, so
				// nothing is sent.
				metaObject.remove("previous");
				metaObject.remove("next");
				if (loadNext) {
					metaObject.put("next", meta.next);
				} else {
					metaObject.put("previous", meta.previous);
				}
				String metaParam = Utils.getInstance().mapToQueryString(metaObject);

				if (metaParam == null) {
					return;
				}

				query_string += metaParam;
			}

			query_string.replace("\"", "");

			// ConversationChatPacketResponseListener has no failure method, and onError shows no
			// dialog for this type in any branch, so a failed page load reaches the caller as
			// nothing at all.
			RequestManager.getInstance(context).requestWithQuery(RequestType.CONVERSATION_PACKETS, new QueryModel(),
					true, query_string, false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Bodiless JSON post on the conversation's block path; the outcome reaches the generic
	 * callbacks.
	 */
	public void blockConversation(Context context, String conversationId, GenericResponseListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			String query_string = "/v110/conversation/" + conversationId + "/block/";
			RequestManager.getInstance(context).requestPostJson(RequestType.GENERIC, null, true, query_string, true,
					context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counterpart of blockConversation on the unblock path.
	 */
	public void unblockConversation(Context context, String conversationId, GenericResponseListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			String query_string = "/v110/conversation/" + conversationId + "/unblock/";
			RequestManager.getInstance(context).requestPostJson(RequestType.GENERIC, null, true, query_string, true,
					context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reports the conversation through a bodiless post typed GENERIC.
	 */
	public void reportConversation(Context context, String conversationId, GenericResponseListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			String query_string = "/v110/conversation/" + conversationId + "/report/";
			RequestManager.getInstance(context).requestPostJson(RequestType.GENERIC, null, true, query_string, true,
					context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Approves the conversation through a bodiless post typed GENERIC.
	 */
	public void approveConversation(Context context, String conversationId, GenericResponseListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			String query_string = "/v110/conversation/" + conversationId + "/approve/";
			RequestManager.getInstance(context).requestPostJson(RequestType.GENERIC, null, true, query_string, true,
					context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the conversation through a bodiless post, not a DELETE request.
	 */
	public void deleteConversation(Context context, String conversationId, GenericResponseListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			String query_string = "/v110/conversation/" + conversationId + "/delete/";
			RequestManager.getInstance(context).requestPostJson(RequestType.GENERIC, null, true, query_string, true,
					context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void sendMessage(Context context, String conversationId, String text, GenericResponseListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			// The message is sent as the body's text field; a null text leaves that field out,
			// since org.json's put removes the key for a null value.
			JSONObject data = new JSONObject();
			try {
				data.put("text", text);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String query_string = "/v110/conversation/" + conversationId + "/send_message/";
			RequestManager.getInstance(context).requestPostJson(RequestType.GENERIC, data, true, query_string, false,
					context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setShuffleHidden(Context context, Boolean hidden, GenericResponseListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			JSONObject data = new JSONObject();
			try {
				// The flag goes as the string true or false, not a JSON boolean. A null hidden
				// throws NullPointerException here, which the outer catch prints, so nothing is
				// sent.
				data.put("shuffle_hidden", hidden.booleanValue() ? "true" : "false");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			RequestManager.getInstance(context).requestPostJson(RequestType.GENERIC, data, true,
					"/v110/user/settings/shuffle_hidden/", false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void getSoundCategories(Context context, int topicId, SoundCategoryResponse.Meta meta,
			SoundCategoryResponseListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			// topic_id is added only for ids other than 0 and -1, e.g. topic 4 gives
			// /v110/audio/lists/?topic_id=4.
			String query_string = "/v110/audio/lists/"
					+ (topicId != 0 && topicId != -1 ? "?topic_id=" + String.valueOf(topicId) : "");
			// Paging applies only when meta and meta.next are both non-null; otherwise the first
			// page is requested.
			if (meta != null && meta.next != null) {
				String metaJson = new Gson().toJson(meta);
				JSONObject metaObject = new JSONObject(metaJson);
				metaObject.remove("next");
				metaObject.put("next", meta.next);
				String metaParam = Utils.getInstance().mapToQueryString(metaObject);

				if (metaParam == null) {
					return;
				}

				// Paging parameters join an existing query with '&'
				query_string += (query_string.contains("?") ? metaParam.replace("?", "&") : metaParam);
			}

			query_string.replace("\"", "");

			RequestManager.getInstance(context).requestWithQuery(RequestType.SOUND_CATEGORY, null, true, query_string,
					false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void getSoundCategoryTracks(Context context, Integer categoryId, int topicId,
			SoundCategoryDetailResponse.Meta meta, SoundCategoryDetailResponseListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			// Builds the topic filter and paging like getSoundCategories, but for the tracks of
			// one category; a null categoryId is written as null in the path.
			String query_string = "/v110/audio/list/" + categoryId + "/tracks/"
					+ (topicId != 0 && topicId != -1 ? "?topic_id=" + String.valueOf(topicId) : "");
			if (meta != null && meta.next != null) {
				String metaJson = new Gson().toJson(meta);
				JSONObject metaObject = new JSONObject(metaJson);
				metaObject.remove("next");
				metaObject.put("next", meta.next);
				String metaParam = Utils.getInstance().mapToQueryString(metaObject);

				if (metaParam == null) {
					return;
				}

				query_string += (query_string.contains("?") ? metaParam.replace("?", "&") : metaParam);
			}

			query_string.replace("\"", "");

			RequestManager.getInstance(context).requestWithQuery(RequestType.SOUND_CATEGORY_DETAIL, null, true,
					query_string, false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void searchSoundTracks(Context context, String query, SoundCategoryDetailResponse.Meta meta,
			SoundCategoryDetailResponseListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			// The path always holds ?q=, so the paging parameters are joined with an ampersand; a
			// null query makes URLEncoder throw, which the catch prints, so nothing is sent.
			String query_string = "/v110/audio/tracks/?q=" + URLEncoder.encode(query, "UTF-8");
			if (meta != null && meta.next != null) {
				String metaJson = new Gson().toJson(meta);
				JSONObject metaObject = new JSONObject(metaJson);
				metaObject.remove("next");
				metaObject.put("next", meta.next);
				String metaParam = Utils.getInstance().mapToQueryString(metaObject);

				if (metaParam == null) {
					return;
				}

				if (query_string.contains("?")) {
					metaParam = metaParam.replace("?", "&");
				}
				query_string += metaParam;
			}

			query_string.replace("\"", "");

			RequestManager.getInstance(context).requestWithQuery(RequestType.SOUND_CATEGORY_DETAIL, null, true,
					query_string, false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Success parses TopicCategoryResponse with Gson; the listener has no failure method.
	 */
	public void getTopicCategories(Context context, TopicCategoryResponseListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			RequestManager.getInstance(context).requestWithQuery(RequestType.TOPIC_CATEGORY, null, true,
					"/v110/topic_categories/", true, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Bodiless JSON post; success parses TopicCategoryFollowResponse with Gson for
	 * onTopicCategoryFollowed.
	 */
	public void followTopicCategory(Context context, int categoryId, TopicCategoryFollowResponseListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			RequestManager.getInstance(context).requestPostJson(RequestType.TOPIC_CATEGORY_FOLLOW, null, true,
					"/v110/topic_category/" + categoryId + "/follow/", false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike followTopicCategory, this is typed GENERIC and reports through the generic callbacks.
	 */
	public void unfollowTopicCategory(Context context, int categoryId, GenericResponseListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			RequestManager.getInstance(context).requestPostJson(RequestType.GENERIC, null, true,
					"/v110/topic_category/" + categoryId + "/unfollow/", false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Bodiless post typed GENERIC on the skip path.
	 */
	public void skipTopicCategories(Context context, GenericResponseListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			RequestManager.getInstance(context).requestPostJson(RequestType.GENERIC, null, true,
					"/v110/topic_categories/skip/", false, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void checkTopicExistence(Context context, String title, GenericResponseListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			// The title is sent as the body's title field and the answer reaches
			// GenericResponseSuccess as a raw string.
			JSONObject data = new JSONObject();
			try {
				data.put("title", title);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			RequestManager.getInstance(context).requestPostJson(RequestType.GENERIC, data, true,
					"/v110/topic/existence/", true, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sent as a GENERIC query request with no model.
	 */
	public void hybridLogin(Context context, GenericResponseListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			RequestManager.getInstance(context).requestWithQuery(RequestType.GENERIC, null, true,
					"/v110/partner_program/hybrid_login/", true, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void handleUnknownAppLink(Context context, String uri, UnknownAppLinkListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			// The uri is URL-encoded in UTF-8, e.g. a b/c becomes a+b%2Fc. Success parses
			// UnknownAppLink with Gson, and failure calls onUnknownAppLinkFailed.
			RequestManager.getInstance(context).requestWithQuery(RequestType.HANDLE_UNKNOWN_APPLINK, new QueryModel(),
					true, "/v110/deeplink/generic/?uri=" + URLEncoder.encode(uri, "UTF-8"), true, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Success parses V2Config with Gson; V2ConfigResponseListener has no failure method.
	 */
	public void getV2Config(Context context, V2ConfigResponseListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			RequestManager.getInstance(context).requestWithQuery(RequestType.V2_CONFIG, null, true, "/v2/config/",
					true, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Success parses CashoutData with Gson for the listener's onSuccess; failure calls onFailure.
	 */
	public void getCashoutData(Context context, GetCashoutDataListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			RequestManager.getInstance(context).requestWithQuery(RequestType.GET_CASHOUTDATA, null, true,
					"/v110/cashout/data/", true, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void withdrawPapara(Context context, Integer optionId, WithdrawPaparaResponseListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			JSONObject data = new JSONObject();
			try {
				// A null optionId leaves option_id out of the body, since org.json's put removes
				// the key for a null value.
				data.put("option_id", optionId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Success parses WithdrawPaparaResponse with Gson; failure calls onWithdrawError.
			RequestManager.getInstance(context).requestPostJson(RequestType.WITHDRAW_PAPARA, data, true,
					"/v110/cashout/papara/withdraw/", true, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void savePaparaWallet(Context context, String walletId, GenericResponseListener listener) {
		this.context = context;
		this.listener = listener;
		try {
			JSONObject data = new JSONObject();
			try {
				// A null walletId leaves wallet_id out of the body; the outcome reaches the
				// generic callbacks.
				data.put("wallet_id", walletId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			RequestManager.getInstance(context).requestPostJson(RequestType.GENERIC, data, true,
					"/v110/cashout/papara/wallet/", true, context, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each case builds its model before checking the listener, so side effects such as saving a
	 * token happen even when the stored listener is null or of another kind, and only then is the
	 * callback made. An exception from a model constructor or from Gson ends the method before any
	 * callback.
	 */
	@Override
	public void onSuccess(RequestType type, String response) {
		LoginSignUpResponse loginSignUpResponse;
		switch (type) {
		case LOGIN:
			loginSignUpResponse = new LoginSignUpResponse(response);
			// The token and user id are saved before onLoginSuccess runs, so the listener can
			// already read them from Scorp.
			Scorp.getInstance().setToken(context, loginSignUpResponse.token);
			Scorp.getInstance().setSavedUserId(context, loginSignUpResponse.user_id);
			if (listener instanceof LoginListener) {
				((LoginListener) listener).onLoginSuccess();
			}
			break;
		case FACEBOOK_LOGIN:
			loginSignUpResponse = new LoginSignUpResponse(response);
			Scorp.getInstance().setToken(context, loginSignUpResponse.token);
			Scorp.getInstance().setSavedUserId(context, loginSignUpResponse.user_id);
			if (listener instanceof FacebookLoginListener) {
				// A null token sends the listener the username suggestions instead of a success.
				if (loginSignUpResponse.token != null) {
					((FacebookLoginListener) listener).onFacebookLoginSuccess();
				} else {
					((FacebookLoginListener) listener).onUsernameSuggestion(loginSignUpResponse.username_suggestion);
					((FacebookLoginListener) listener).onUsernameSuggestions(loginSignUpResponse.username_suggestions);
				}
			}
			break;
		case FACEBOOK_CONNECT:
			loginSignUpResponse = new LoginSignUpResponse(response);
			if (listener instanceof FacebookLoginListener) {
				// When success is false the listener gets onUsernameSuggestion with null.
				if (loginSignUpResponse.success) {
					((FacebookLoginListener) listener).onFacebookLoginSuccess();
				} else {
					((FacebookLoginListener) listener).onUsernameSuggestion(null);
				}
			}
			break;
		case ACCESS_GRANT:
			AccessGrantModel accessGrantModel = new AccessGrantModel(response);
			if (listener instanceof AccessGrantListener) {
				((AccessGrantListener) listener).onAccessGranted(accessGrantModel);
			}
			break;
		case SIGN_UP:
			AnalyticsHelper.getInstance().logSignUp(context, true, "Email signup", AnalyticsHelper.ANSWERS_DEFAULT_REASON);
			LoginSignUpResponse signUpResponse = new LoginSignUpResponse(response);
			Scorp.getInstance().setToken(context, signUpResponse.token);
			Scorp.getInstance().setSavedUserId(context, signUpResponse.user_id);
			if (listener instanceof SignUpListener) {
				((SignUpListener) listener).onSignUpSuccess();
			}
			break;
		case WELCOME:
			AnalyticsHelper.getInstance().logEventWithUserType(context, AnalyticsHelper.WP_WELCOME_REQUEST_SUCCESS,
					null);
			WelcomeResponse welcomeResponse = new WelcomeResponse(response);
			// The user id and welcome response are saved for any listener, but the analytics user
			// id is set only when a WelcomeListener is waiting.
			Scorp.getInstance().setSavedUserId(context, welcomeResponse.user_id);
			Scorp.getInstance().saveWelcomeResponse(welcomeResponse, context);
			if (listener instanceof WelcomeListener) {
				AnalyticsHelper.getInstance().setUserId(context, "" + welcomeResponse.user_id);
				((WelcomeListener) listener).onWelcomeSuccess();
			}
			break;
		case CLIENT_VARIABLES:
			AnalyticsHelper.getInstance().logEventWithUserType(context,
					AnalyticsHelper.WP_CLIENT_VARIABLES_REQUEST_SUCCESS, null);

			ClientVariables clientVariables = new ClientVariables(response);
			Scorp.getInstance().saveClientVariables(clientVariables.variables, context);
			// shouldUseSSL can only be switched on here: once true it stays true, and it turns
			// true when the saved variables have silent_mode_playing equal to 1.
			VolleyManager.shouldUseSSL = VolleyManager.shouldUseSSL
					|| Scorp.getInstance().getClientVariables(context).silent_mode_playing == 1;

			if (listener instanceof ClientVariablesListener) {
				((ClientVariablesListener) listener).onClientVariablesLoaded();
			}
			break;
		// Same handling as CLIENT_VARIABLES, including the shouldUseSSL update.
		case CLIENT_VARIABLES_SPLASH:
			AnalyticsHelper.getInstance().logEventWithUserType(context,
					AnalyticsHelper.WP_CLIENT_VARIABLES_REQUEST_SUCCESS, null);

			ClientVariables newClientVariables = new ClientVariables(response);
			Scorp.getInstance().saveClientVariables(newClientVariables.variables, context);
			VolleyManager.shouldUseSSL = VolleyManager.shouldUseSSL
					|| Scorp.getInstance().getClientVariables(context).silent_mode_playing == 1;

			if (listener instanceof ClientVariablesListener) {
				((ClientVariablesListener) listener).onClientVariablesLoaded();
			}
			break;
		case GET_FEED:
			FeedResponse feedResponse = new FeedResponse(response);
			if (listener instanceof FeedListener) {
				((FeedListener) listener).onFeedLoaded(feedResponse);
			}
			break;
		// If Scorp says followed users have posts but the response meta reports
		// have_followed_users_posts false, the response is withheld and the request resent after
		// 2000 ms, up to three times. The fourth such response, or any whose key is true or
		// absent, is delivered.
		case GET_FEED_ADVANCED:
			FeedResponse feedResponse2 = new FeedResponse(response);

			// Test mode forces the key false while fewer than three retries have been made, so the
			// retries run even against a server that reports posts.
			if (TestConfigurations.isOnAdvancedFeedRepeatTestMode()) {
				try {
					if (requestCount < 3) {
						feedResponse2.meta.remove("have_followed_users_posts");
						feedResponse2.meta.put("have_followed_users_posts", false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			try {
				if (Scorp.getInstance().followed_users_have_posts) {
					if (feedResponse2.meta.has("have_followed_users_posts")
							&& feedResponse2.meta.getBoolean("have_followed_users_posts") == false) {
						if (requestCount < 3) {
							Handler h = new Handler();
							h.postDelayed(new Runnable() {

								@Override
								public void run() {
									// The retry reads the context, request and listener fields
									// when it runs, so another call made during the 2000 ms gap
									// changes what is retried and who hears the result.
									getAdvancedFeed(context, request, (FeedListener) listener);
									requestCount++;
								}
							}, DUMMY_REQUEST_TIME * 2);
							// This break leaves the switch, skipping onFeedLoaded for the withheld
							// response.
							break;
						}
					}
				}
			} catch (Exception e) {
			}

			if (listener instanceof FeedListener) {
				((FeedListener) listener).onFeedLoaded(feedResponse2);
			}
			break;
		case GET_SUGGESTED:
			FeedResponse suggestedResponse = new FeedResponse(response);
			if (listener instanceof SuggestedListener) {
				((SuggestedListener) listener).onSuggestedLoaded(suggestedResponse);
			}
			break;
		case GET_PROFILE:
			Profile profile = new Profile(response);
			if (listener instanceof ProfileListener) {
				((ProfileListener) listener).onProfileLoaded(profile);
			}
			break;
		case GET_DISCOVER:
			SearchTopicResponse discoverResponse = new SearchTopicResponse(response);
			if (listener instanceof DiscoverListener) {
				((DiscoverListener) listener).DiscoverSuccess(discoverResponse);
			}
			break;
		case SEARCH_USER:
			SearchUserResponse searchUserResponse = new SearchUserResponse(response);
			if (listener instanceof UserSearchListener) {
				((UserSearchListener) listener).UserSearchSucceed(searchUserResponse);
			}
			break;
		case SEARCH_TOPIC:
			SearchTopicResponse searchTopicResponse = new SearchTopicResponse(response);
			if (listener instanceof TopicSearchListener) {
				((TopicSearchListener) listener).TopicSearchSucceed(searchTopicResponse);
			}
			break;
		case CHECK_USERNAME:
			try {
				// A body that parses as JSON goes unchanged to onCheckUsernameSuccess.
				JSONObject jsonObject = new JSONObject(response);
				if (listener instanceof CheckUsernameListener) {
					((CheckUsernameListener) listener).onCheckUsernameSuccess(jsonObject);
				}
				break;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// An unparsable response falls through to the comment handling
		case GET_COMMENTS:
			CommentResponse commentResponse = new CommentResponse(response);
			if (listener instanceof CommentListener) {
				((CommentListener) listener).onCommentsLoaded(commentResponse);
			}
			break;
		case GET_POST_LIKERS:
			LikersResponse likersResponse = new LikersResponse(response);
			if (listener instanceof LikerListener) {
				((LikerListener) listener).onLikersLoaded(likersResponse);
			}
			break;
		case UPDATE_PROFILE:
			if (listener instanceof UpdateProfileListener) {
				((UpdateProfileListener) listener).onProfileUpdated();
			}
			break;
		case GET_NOTIFICATIONS:
			if (listener instanceof GetNotificationListener) {
				((GetNotificationListener) listener)
						.onNotificationsLoaded(new com.lordavex.network.responsemodels.NotificationResponse(response));
			}
			break;
		case SEND_POST:
			if (listener instanceof SendPostListener) {
				// The Gson parse runs only when a SendPostListener is waiting, so the body is
				// ignored otherwise.
				Gson gson = new GsonBuilder().create();
				SendPostResponse sendResponse = gson.fromJson(response, new TypeToken<SendPostResponse>() {
				}.getType());

				((SendPostListener) listener).onSendPostSuccess(sendResponse);
			}
			break;
		case GENERIC:
			if (listener instanceof GenericResponseListener) {
				((GenericResponseListener) listener).GenericResponseSuccess(response);
			}
			break;
		case DEVICE_REGISTER:
			if (listener instanceof GenericResponseListener) {
				((GenericResponseListener) listener).GenericResponseSuccess(response);
			}
			break;
		case FORGOT_PASSWORD:
			if (listener instanceof GenericResponseListener) {
				((GenericResponseListener) listener).GenericResponseSuccess(response);
			}
			break;
		case LIKE_POST:
			if (listener instanceof LikeOrUnLikeListener) {
				((LikeOrUnLikeListener) listener).onLikeChanged();
			}
			break;
		case UNLIKE_POST:
			if (listener instanceof LikeOrUnLikeListener) {
				((LikeOrUnLikeListener) listener).onLikeChanged();
			}
			break;
		case SEND_COMMENT:
			if (listener instanceof SendCommentListener) {
				try {
					JSONObject obj = new JSONObject(response);
					((SendCommentListener) listener).onCommentSent(obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		case BOOST_SWIPEABLE_AREA:
			Gson gson = new Gson();
			BoostSwipeableArea boostModel = gson.fromJson(response, BoostSwipeableArea.class);
			if (listener instanceof BoostSwipeableListener) {
				((BoostSwipeableListener) listener).onBoostSwipeableLoaded(boostModel);
			}
			break;
		case BOOST_PURCHASE_DATA:
			Gson gson2 = new Gson();
			BoostPurchasePageResponse boostPurchasePageResponse = gson2.fromJson(response,
					BoostPurchasePageResponse.class);

			if (listener instanceof BoostPurchasePageResponseListener) {
				((BoostPurchasePageResponseListener) listener).onBoostPurchaseDataLoaded(boostPurchasePageResponse);
			}
			break;
		case CONSUME_COIN:
			if (listener instanceof ConsumeCoinListener) {
				((ConsumeCoinListener) listener).onConsumeCoinSuccess(new ConsumeCoinResponse(response));
			}
			break;
		case COIN_PRODUCT_LIST:
			if (listener instanceof GetIAPProductsListener) {
				((GetIAPProductsListener) listener).onIapProductsLoaded(new CoinPurchaseList(response));
			}
			break;
		case CONVERSATION_INBOX:
			Gson gson_conversation = new Gson();
			ConversationInboxResponse conversationInboxResponse = gson_conversation.fromJson(response,
					ConversationInboxResponse.class);
			try {
				JSONObject responseObject = new JSONObject(response);
				// meta.next is overwritten with the org.json object read from the raw body, the
				// form getConversationInbox later passes back to mapToQueryString; a body without
				// meta.next is printed and keeps Gson's value.
				conversationInboxResponse.meta.next = responseObject.getJSONObject("meta").getJSONObject("next");
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (listener instanceof ConversationInboxResponseListener) {
				((ConversationInboxResponseListener) listener).onConversationInboxLoaded(conversationInboxResponse);
			}
			break;
		case CONVERSATION:
			Gson conversationgson = new Gson();
			ConversationInfoResponse conversationInfoResponse = conversationgson.fromJson(response,
					ConversationInfoResponse.class);
			if (listener instanceof ConversationResponseListener) {
				((ConversationResponseListener) listener).onConversationLoaded(conversationInfoResponse);
			}
			break;
		case CONVERSATION_PACKETS:
			Gson packetsgson = new Gson();
			ConversationChatPacketResponse conversationPacketsResponse = packetsgson.fromJson(response,
					new TypeToken<ConversationChatPacketResponse>() {
					}.getType());
			try {
				JSONObject responseObject = new JSONObject(response);
				// Both cursors are re-read from the raw body for the same reason as in the inbox
				// case.
				conversationPacketsResponse.meta.next = responseObject.getJSONObject("meta").getJSONObject("next");
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				JSONObject responseObject = new JSONObject(response);
				// previous may be absent, e.g. on the oldest page, so that failure is silent while
				// a missing next is printed.
				conversationPacketsResponse.meta.previous = responseObject.getJSONObject("meta")
						.getJSONObject("previous");
			} catch (Exception e) {
				// No previous info
			}

			if (listener instanceof ConversationChatPacketResponseListener) {
				((ConversationChatPacketResponseListener) listener)
						.onConversationPacketsLoaded(conversationPacketsResponse);
			}
			break;
		case SOUND_CATEGORY:
			Gson soundCategorygson = new Gson();
			SoundCategoryResponse soundCategoryResponse = soundCategorygson.fromJson(response,
					SoundCategoryResponse.class);
			try {
				JSONObject responseObject = new JSONObject(response);
				// next is restored as an org.json object for the paging in getSoundCategories.
				soundCategoryResponse.meta.next = responseObject.getJSONObject("meta").getJSONObject("next");
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (listener instanceof SoundCategoryResponseListener) {
				((SoundCategoryResponseListener) listener).onSoundCategoriesLoaded(soundCategoryResponse);
			}
			break;
		case SOUND_CATEGORY_DETAIL:
			Gson soundCategoryDetailgson = new Gson();
			SoundCategoryDetailResponse soundCategoryDetailResponse = soundCategoryDetailgson.fromJson(response,
					SoundCategoryDetailResponse.class);
			try {
				JSONObject responseObject = new JSONObject(response);
				// Tracks and track search both use this type, so both get next restored the same
				// way.
				soundCategoryDetailResponse.meta.next = responseObject.getJSONObject("meta").getJSONObject("next");
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (listener instanceof SoundCategoryDetailResponseListener) {
				((SoundCategoryDetailResponseListener) listener)
						.onSoundCategoryDetailLoaded(soundCategoryDetailResponse);
			}
			break;
		case TOPIC_CATEGORY:
			Gson topicCategorygson = new Gson();
			TopicCategoryResponse topicCategoryResponse = topicCategorygson.fromJson(response,
					TopicCategoryResponse.class);
			if (listener instanceof TopicCategoryResponseListener) {
				((TopicCategoryResponseListener) listener).onTopicCategoriesLoaded(topicCategoryResponse);
			}
			break;
		case V2_CONFIG:
			Gson v2configgson = new Gson();
			V2Config v2Config = v2configgson.fromJson(response, V2Config.class);
			if (listener instanceof V2ConfigResponseListener) {
				((V2ConfigResponseListener) listener).onV2Config(v2Config);
			}
			break;
		case TOPIC_CATEGORY_FOLLOW:
			Gson topicCategoryFollowgson = new Gson();
			TopicCategoryFollowResponse topicCategoryFollowResponse = topicCategoryFollowgson.fromJson(response,
					TopicCategoryFollowResponse.class);
			if (listener instanceof TopicCategoryFollowResponseListener) {
				((TopicCategoryFollowResponseListener) listener)
						.onTopicCategoryFollowed(topicCategoryFollowResponse);
			}
			break;
		case HANDLE_UNKNOWN_APPLINK:
			Gson unknownAppLinkgson = new Gson();
			UnknownAppLink unknownAppLink = unknownAppLinkgson.fromJson(response, UnknownAppLink.class);
			if (listener instanceof UnknownAppLinkListener) {
				((UnknownAppLinkListener) listener).onUnknownAppLinkSuccess(unknownAppLink);
			}
			break;
		case GET_CASHOUTDATA:
			CashoutData cashoutData = new Gson().fromJson(response, CashoutData.class);
			if (listener instanceof GetCashoutDataListener) {
				((GetCashoutDataListener) listener).onSuccess(cashoutData);
			}
			break;
		case WITHDRAW_PAPARA:
			WithdrawPaparaResponse withdrawPaparaResponse = new Gson().fromJson(response,
					WithdrawPaparaResponse.class);
			if (listener instanceof WithdrawPaparaResponseListener) {
				((WithdrawPaparaResponseListener) listener).onWithdrawResponse(withdrawPaparaResponse);
			}
			break;
		default:

		}
	}

	/**
	 * Marker type with no methods; it lets the single listener field hold any of the callback
	 * interfaces below, which onSuccess and onError tell apart by instanceof checks or casts.
	 */
	public interface BaseListener {

	}

	/**
	 * onSuccess is called from the GET_CASHOUTDATA case of onSuccess and onFailure from the
	 * matching case of onError.
	 */
	public interface GetCashoutDataListener extends BaseListener {
		public void onSuccess(CashoutData cashoutData);

		public void onFailure();
	}

	/**
	 * onWithdrawError is called from onError's WITHDRAW_PAPARA case.
	 */
	public interface WithdrawPaparaResponseListener extends BaseListener {
		public void onWithdrawResponse(WithdrawPaparaResponse response);

		public void onWithdrawError();
	}

	/**
	 * Failure is reported from onError's HANDLE_UNKNOWN_APPLINK case.
	 */
	public interface UnknownAppLinkListener extends BaseListener {
		public void onUnknownAppLinkSuccess(UnknownAppLink unknownAppLink);

		public void onUnknownAppLinkFailed();
	}

	public interface V2ConfigResponseListener extends BaseListener {
		public void onV2Config(V2Config v2Config);
	}

	public interface TopicCategoryFollowResponseListener extends BaseListener {
		public void onTopicCategoryFollowed(TopicCategoryFollowResponse topicCategoryFollowResponse);
	}

	public interface TopicCategoryResponseListener extends BaseListener {
		public void onTopicCategoriesLoaded(TopicCategoryResponse topicCategoryResponse);
	}

	public interface SoundCategoryDetailResponseListener extends BaseListener {
		public void onSoundCategoryDetailLoaded(SoundCategoryDetailResponse soundCategoryDetailResponse);
	}

	public interface SoundCategoryResponseListener extends BaseListener {
		public void onSoundCategoriesLoaded(SoundCategoryResponse soundCategoryResponse);
	}

	public interface ConversationChatPacketResponseListener extends BaseListener {
		public void onConversationPacketsLoaded(ConversationChatPacketResponse conversationPacketsResponse);
	}

	public interface ConversationResponseListener extends BaseListener {
		public void onConversationLoaded(ConversationInfoResponse conversationInfoResponse);
	}

	/**
	 * onConversationInboxFailed fires only for an error with no body and a status other than 400,
	 * 401 or 429; other failures go unreported.
	 */
	public interface ConversationInboxResponseListener extends BaseListener {
		public void onConversationInboxLoaded(ConversationInboxResponse response);

		public void onConversationInboxFailed();
	}

	public interface BoostPurchasePageResponseListener extends BaseListener {
		public void onBoostPurchaseDataLoaded(BoostPurchasePageResponse res);
	}

	/**
	 * onBoostSwipeableFailed is called from the same body-less branch of onError as the inbox
	 * failure.
	 */
	public interface BoostSwipeableListener extends BaseListener {
		public void onBoostSwipeableLoaded(BoostSwipeableArea res);

		public void onBoostSwipeableFailed();
	}

	/**
	 * Success gets a ConsumeCoinResponse wrapping the body; failure comes from onError's
	 * CONSUME_COIN case.
	 */
	public interface ConsumeCoinListener extends BaseListener {
		public void onConsumeCoinSuccess(ConsumeCoinResponse consumeCoinResponse);

		public void onConsumeCoinFailed();
	}

	public interface GetIAPProductsListener extends BaseListener {
		public void onIapProductsLoaded(CoinPurchaseList coinPurchaseList);

		public void onIapProductsFailed();
	}

	public interface SendCommentListener extends BaseListener {
		public void onCommentSent(JSONObject jsonObject);
	}

	/**
	 * Shared by likePost and unlikePost, so onLikeChanged does not say which of the two succeeded.
	 */
	public interface LikeOrUnLikeListener extends BaseListener {
		public void onLikeChanged();
	}

	/**
	 * GenericResponseSuccess receives the raw body for GENERIC, DEVICE_REGISTER and
	 * FORGOT_PASSWORD, or an empty string from the follow and unfollow callbacks.
	 * GenericResponseFailed is called for GENERIC and FORGOT_PASSWORD only.
	 */
	public interface GenericResponseListener extends BaseListener {
		public void GenericResponseSuccess(String response);

		public void GenericResponseFailed();
	}

	/**
	 * onSendPostFailed may receive null when the error had no body or did not parse as an
	 * ErrorModel.
	 */
	public interface SendPostListener extends BaseListener {
		public void onSendPostSuccess(SendPostResponse sendPostResponse);

		void onSendPostFailed(ErrorModel errorModel);
	}

	public interface GetNotificationListener extends BaseListener {
		public void onNotificationsLoaded(NotificationResponse notificationResponse);
	}

	public interface UpdateProfileListener extends BaseListener {
		public void onProfileUpdated();
	}

	/**
	 * Receives the likers, followers, followings and Facebook friend lists, since all four use
	 * GET_POST_LIKERS.
	 */
	public interface LikerListener extends BaseListener {
		public void onLikersLoaded(LikersResponse likersResponse);

		public void onLikersFailed();
	}

	/**
	 * onCommentsFailed is called inside a try, so a listener of another kind makes the cast fail
	 * quietly.
	 */
	public interface CommentListener extends BaseListener {
		public void onCommentsLoaded(CommentResponse commentResponse);

		public void onCommentsFailed();
	}

	public interface TopicSearchListener extends BaseListener {
		public void TopicSearchSucceed(SearchTopicResponse response);
	}

	public interface UserSearchListener extends BaseListener {
		public void UserSearchSucceed(SearchUserResponse response);
	}

	public interface DiscoverListener extends BaseListener {
		public void DiscoverSuccess(SearchTopicResponse response);

		public void DiscoverFailed();
	}

	public interface ProfileListener extends BaseListener {
		public void onProfileLoaded(Profile profile);
	}

	/**
	 * With cached variables onClientVariablesLoaded comes before the network answer, and the
	 * background refresh reports neither success nor failure.
	 */
	public interface ClientVariablesListener extends BaseListener {
		public void onClientVariablesLoaded();

		public void onClientVariablesFailed();
	}

	/**
	 * onWelcomeUnauthorized is called for a 401 response; every other failure, including no
	 * response at all, leads to onWelcomeRetry.
	 */
	public interface WelcomeListener extends BaseListener {
		public void onWelcomeSuccess();

		public void onWelcomeRetry();

		public void onWelcomeUnauthorized();
	}

	public interface AccessGrantListener extends BaseListener {
		public void onAccessGranted(AccessGrantModel accessGrantModel);
	}

	/**
	 * Both methods receive the server's JSON body; onCheckUsernameFailed gets an empty object when
	 * the error had no body.
	 */
	public interface CheckUsernameListener extends BaseListener {
		public void onCheckUsernameSuccess(JSONObject response);

		public void onCheckUsernameFailed(JSONObject response);
	}

	public interface SuggestedListener extends BaseListener {
		public void onSuggestedLoaded(FeedResponse feedResponse);
	}

	public interface FeedListener extends BaseListener {
		public void onFeedLoaded(FeedResponse feedResponse);
	}

	public interface SignUpListener extends BaseListener {
		public void onSignUpSuccess();

		public void onSignUpFailed();
	}

	/**
	 * onFacebookLoginFailed receives the first server error code, or -1 when no code can be read.
	 */
	public interface FacebookLoginListener extends BaseListener {
		public void onFacebookLoginSuccess();

		public void onFacebookLoginFailed(int errorCode);

		public void onUsernameSuggestions(ArrayList<String> suggestions);

		public void onUsernameSuggestion(String suggestion);
	}

	/**
	 * onLoginFailed is called before the error body is examined, for every LOGIN failure.
	 */
	public interface LoginListener extends BaseListener {
		public void onLoginSuccess();

		public void onLoginFailed();
	}

	/**
	 * Works in two independent stages: first it decides from the body, status and type whether to
	 * show a dialog, then a switch on the type notifies the stored listener, so one failure can
	 * both show a dialog and fire a failure callback.
	 */
	@Override
	public void onError(RequestType type, VolleyError error) {
		// networkResponse is null when no HTTP response arrived, as with a timeout or no
		// connection; then no dialog is shown and only the second stage runs.
		NetworkResponse response = error.networkResponse;

		if (response != null) {
			if (response.data != null) {
				// new String(bytes) decodes the body with the platform default charset, which is
				// UTF-8 on Android.
				String responseString = new String(response.data);
				try {
					// We try list of errors first.
					Gson gson = new GsonBuilder().create();
					JSONObject responseObject = new JSONObject(responseString);
					// The body is first read as an errors array and the first entry's
					// error_message is shown verbatim; an empty array makes get(0) throw, which
					// falls through to the ErrorModel attempt.
					JSONArray errorArray = responseObject.getJSONArray("errors");
					Type errorListType = new TypeToken<ArrayList<ErrorDetailedModel>>() {
					}.getType();
					ArrayList<ErrorDetailedModel> detailedErrorList = gson.fromJson(errorArray.toString(),
							errorListType);

					// WELCOME, DEVICE_REGISTER, CHECK_USERNAME, UPDATE_VIEW_COUNT and
					// CONVERSATION_PACKETS get no server-message dialog here or in the ErrorModel
					// branch; CHECK_USERNAME's body goes to onCheckUsernameFailed instead.
					if (type != RequestType.WELCOME && type != RequestType.DEVICE_REGISTER
							&& type != RequestType.CHECK_USERNAME && type != RequestType.UPDATE_VIEW_COUNT
							&& type != RequestType.CONVERSATION_PACKETS) {
						DialogManager.getInstance().showMessageDialog(R.string.warning,
								detailedErrorList.get(0).error_message, context);
					}

				} catch (Exception e) {
					try {
						Gson gson = new GsonBuilder().create();
						// Second shape: an ErrorModel whose numeric codes showErrorDialog maps to
						// fixed messages.
						ErrorModel errorModel = gson.fromJson(responseString, new TypeToken<ErrorModel>() {
						}.getType());

						if (type != RequestType.WELCOME && type != RequestType.DEVICE_REGISTER
								&& type != RequestType.CHECK_USERNAME && type != RequestType.UPDATE_VIEW_COUNT
								&& type != RequestType.CONVERSATION_PACKETS) {
							showErrorDialog(errorModel);
						}

					} catch (Exception ex) {
						// Reached only when neither shape parses. Statuses 429 (Too Many
						// Requests), 400 and 401 get no generic warning, nor do client-variable,
						// view-count or packet requests.
						if (response.statusCode != 429 && response.statusCode != 400 && response.statusCode != 401) {
							if (type != RequestType.CLIENT_VARIABLES && type != RequestType.CLIENT_VARIABLES_SPLASH
									&& type != RequestType.UPDATE_VIEW_COUNT
									&& type != RequestType.CONVERSATION_PACKETS) {
								DialogManager.getInstance().showAlertDialog(R.string.warning, R.string.error_warning,
										context);
							}
						}
					}
				}
			} else {
				// With no body the same status filter applies but UPDATE_VIEW_COUNT is not
				// excluded; e.g. a 503 with no body on WELCOME shows the warning and then
				// onWelcomeRetry runs.
				if (response.statusCode != 429 && response.statusCode != 400 && response.statusCode != 401) {
					if (type != RequestType.CLIENT_VARIABLES && type != RequestType.CLIENT_VARIABLES_SPLASH
							&& type != RequestType.CONVERSATION_PACKETS) {
						DialogManager.getInstance().showAlertDialog(R.string.warning, R.string.error_warning, context);
					}

					// These two failure callbacks are made only here, after the status filter, and
					// cast the listener without checking its type.
					if (type == RequestType.CONVERSATION_INBOX) {
						((ConversationInboxResponseListener) listener).onConversationInboxFailed();
					} else if (type == RequestType.BOOST_SWIPEABLE_AREA) {
						((BoostSwipeableListener) listener).onBoostSwipeableFailed();
					}
				}
			}
		}
		String responseString;
		Gson gson;
		ErrorModel errorModel = null;
		switch (type) {
		// The body only feeds analytics here: a first error code of 3 logs the invalid-credentials
		// event.
		case LOGIN:
			((LoginListener) listener).onLoginFailed();
			if (response != null && response.data != null) {
				responseString = new String(response.data);
				try {
					gson = new GsonBuilder().create();
					errorModel = gson.fromJson(responseString, new TypeToken<ErrorModel>() {
					}.getType());
				} catch (Exception e) {

				}

				if (errorModel != null && errorModel.error != null && errorModel.error.size() > 0) {
					int errorCode = errorModel.error.get(0);

					if (errorCode == 3) {
						AnalyticsHelper.getInstance().logEventWithUserType(context,
								AnalyticsHelper.LP_INVALID_CREDENTIALS, null);
					}
				}
			}
			break;
		case FACEBOOK_LOGIN:

			if (response != null && response.data != null) {
				responseString = new String(response.data);
				try {
					gson = new GsonBuilder().create();
					errorModel = gson.fromJson(responseString, new TypeToken<ErrorModel>() {
					}.getType());
				} catch (Exception e) {

				}

				// A parsed first code is passed on; a missing, empty or unparsable body gives -1.
				if (errorModel != null && errorModel.error != null && errorModel.error.size() > 0) {
					((FacebookLoginListener) listener).onFacebookLoginFailed(errorModel.error.get(0));
				} else {
					((FacebookLoginListener) listener).onFacebookLoginFailed(-1);
				}
			} else {
				((FacebookLoginListener) listener).onFacebookLoginFailed(-1);
			}
			break;
		case SIGN_UP:
			// This block only picks the analytics reason: the first error code, or the default
			// reason when the response, body or code list is missing and the access throws.
			try {
				responseString = new String(response.data);
				gson = new GsonBuilder().create();
				errorModel = gson.fromJson(responseString, new TypeToken<ErrorModel>() {
				}.getType());
				AnalyticsHelper.getInstance().logSignUp(context, false, "Email signup", errorModel.error.get(0));
			} catch (Exception e) {
				e.printStackTrace();
				AnalyticsHelper.getInstance().logSignUp(context, false, "Email signup", AnalyticsHelper.ANSWERS_DEFAULT_REASON);
			}

			if (listener instanceof SignUpListener) {
				if (response != null && response.data != null) {
					responseString = new String(response.data);

					gson = new GsonBuilder().create();
					ErrorModel errorModel2 = gson.fromJson(responseString, new TypeToken<ErrorModel>() {
					}.getType());

					// Codes 1, 2, 4, 5 and 6 log the username-taken, email-taken,
					// invalid-username, invalid-password and invalid-email events; onSignUpFailed
					// follows whatever the code.
					if (errorModel2 != null && errorModel2.error != null && errorModel2.error.size() > 0) {
						int errorCode = errorModel2.error.get(0);
						if (errorCode == 1) {
							AnalyticsHelper.getInstance().logEventWithUserType(context,
									AnalyticsHelper.SU_USERNAME_TAKEN, null);
						} else if (errorCode == 2) {
							AnalyticsHelper.getInstance().logEventWithUserType(context,
									AnalyticsHelper.SU_EMAIL_TAKEN, null);
						} else if (errorCode == 4) {
							AnalyticsHelper.getInstance().logEventWithUserType(context,
									AnalyticsHelper.SU_INVALID_USERNAME, null);
						} else if (errorCode == 5) {
							AnalyticsHelper.getInstance().logEventWithUserType(context,
									AnalyticsHelper.SU_INVALID_PASSWORD, null);
						} else if (errorCode == 6) {
							AnalyticsHelper.getInstance().logEventWithUserType(context,
									AnalyticsHelper.SU_INVALID_EMAIL, null);
						}
					}
				}
				((SignUpListener) listener).onSignUpFailed();
			}

			break;
		case WELCOME:
			// Only status 401 is treated as unauthorized; any other failure, including a missing
			// response, asks the listener to retry.
			if (response != null && response.statusCode == 401) {
				if (listener instanceof WelcomeListener) {
					AnalyticsHelper.getInstance().logEventWithUserType(context,
							AnalyticsHelper.WP_WELCOME_REQUEST_FAILED_401, null);
					((WelcomeListener) listener).onWelcomeUnauthorized();
				}
			} else {
				if (listener instanceof WelcomeListener) {
					AnalyticsHelper.getInstance().logEventWithUserType(context, AnalyticsHelper.WP_WELCOME_REQUEST_RETRY,
							null);
					((WelcomeListener) listener).onWelcomeRetry();
				}
			}
			break;
		case CLIENT_VARIABLES:
			AnalyticsHelper.getInstance().logEventWithUserType(context, AnalyticsHelper.WP_CLIENT_VARIABLES_REQUEST_FAILED,
					null);
			// listener is null after fetchClientVariables' early callback, so a failed background
			// refresh is not reported.
			if (listener != null) {
				((ClientVariablesListener) listener).onClientVariablesFailed();
			}
			break;
		case CLIENT_VARIABLES_SPLASH:
			AnalyticsHelper.getInstance().logEventWithUserType(context, AnalyticsHelper.WP_CLIENT_VARIABLES_REQUEST_FAILED,
					null);
			if (listener != null) {
				((ClientVariablesListener) listener).onClientVariablesFailed();
			}
			break;
		case CHECK_USERNAME:
			try {
				// A failure with no body passes an empty object. The server's JSON body is passed
				// on as it is.
				if (response != null && response.data != null) {
					String resp = new String(response.data);
					JSONObject jsonObject = new JSONObject(resp);
					((CheckUsernameListener) listener).onCheckUsernameFailed(jsonObject);
				} else {
					((CheckUsernameListener) listener).onCheckUsernameFailed(new JSONObject());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case GET_COMMENTS:
			// The cast sits inside a try, so a listener of another kind is ignored rather than
			// ending the method.
			try {
				((CommentListener) listener).onCommentsFailed();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case GET_POST_LIKERS:
			((LikerListener) listener).onLikersFailed();
			break;
		case GET_DISCOVER:
			((DiscoverListener) listener).DiscoverFailed();
			break;
		case SEND_POST:
			// The listener is told of the failure even when no ErrorModel could be read, in which
			// case it gets null.
			if (listener != null && listener instanceof SendPostListener) {
				ErrorModel sendPostErrorModel = null;
				if (response != null) {
					if (response.data != null) {
						responseString = new String(response.data);
						try {
							gson = new GsonBuilder().create();
							sendPostErrorModel = gson.fromJson(responseString, new TypeToken<ErrorModel>() {
							}.getType());
						} catch (Exception e) {

						}
					}
				}

				((SendPostListener) listener).onSendPostFailed(sendPostErrorModel);

			}
			break;
		case GENERIC:
			if (listener instanceof GenericResponseListener) {
				((GenericResponseListener) listener).GenericResponseFailed();
			}
			break;
		case FORGOT_PASSWORD:
			if (listener instanceof GenericResponseListener) {
				((GenericResponseListener) listener).GenericResponseFailed();
			}
			break;
		case CONSUME_COIN:
			if (listener instanceof ConsumeCoinListener) {
				((ConsumeCoinListener) listener).onConsumeCoinFailed();
			}
			break;
		case COIN_PRODUCT_LIST:
			if (listener instanceof GetIAPProductsListener) {
				((GetIAPProductsListener) listener).onIapProductsFailed();
			}
			break;
		case HANDLE_UNKNOWN_APPLINK:
			if (listener instanceof UnknownAppLinkListener) {
				((UnknownAppLinkListener) listener).onUnknownAppLinkFailed();
			}
			break;
		case GET_CASHOUTDATA:
			if (listener instanceof GetCashoutDataListener) {
				((GetCashoutDataListener) listener).onFailure();
			}
			break;
		case WITHDRAW_PAPARA:
			if (listener instanceof WithdrawPaparaResponseListener) {
				((WithdrawPaparaResponseListener) listener).onWithdrawError();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Known first codes show fixed string resources: 1 taken username, 2 taken email, 3 invalid
	 * credentials, 4 to 6 invalid username, password and email, 22 the Facebook-connected warning.
	 * Other codes show the raw code and message only on debug-signed builds, so other builds show
	 * nothing for them.
	 */
	private void showErrorDialog(ErrorModel errorModel) {
		// An empty code list shows nothing.
		if (errorModel != null && errorModel.error != null && errorModel.error.isEmpty() == true) {
			return;
		}

		switch (errorModel.error.get(0)) {
		case 1:
			DialogManager.getInstance().showAlertDialog(R.string.warning, R.string.sign_up_taken_username, context);
			break;
		case 2:
			DialogManager.getInstance().showAlertDialog(R.string.warning, R.string.sign_up_taken_email, context);
			break;
		case 3:
			DialogManager.getInstance().showAlertDialog(R.string.warning, R.string.email_login_invalid_credentials,
					context);
			break;
		case 4:
			DialogManager.getInstance().showAlertDialog(R.string.warning, R.string.validator_not_valid_username,
					context);
			break;
		case 5:
			DialogManager.getInstance().showAlertDialog(R.string.warning, R.string.validator_not_valid_password,
					context);
			break;
		case 6:
			DialogManager.getInstance().showAlertDialog(R.string.warning, R.string.validator_not_valid_email, context);
			break;
		case 22:
			DialogManager.getInstance().showAlertDialog(R.string.warning,
					R.string.faceboook_account_connected_warning, context);
			break;
		default:
			if (Utils.getInstance().isDebugSigned(context)) {
				DialogManager.getInstance().showMessageDialog(R.string.warning, "Error "
						+ errorModel.error.get(0) + " \n" + errorModel.message + "\n Check LOGS",
						context);
			}

			break;
		}

	}
}
