/*
 * Tracks the game's sessions and sends its events, location fixes and split-test requests to the
 * service, all as JSON through post. Activities report onResume and onPause through registerResume
 * and registerPause. A pause schedules mSessionEnd on the main-thread handler, and a resume inside
 * the delay cancels it, so one session spans screen changes. mSettings is shared state that every
 * method taking a Context refreshes; methods without one use whatever an earlier call stored.
 * Replies to session posts may update the portfolio ids in settings through handlePostSuccess.
 */
package com.pribelix.android.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.pribelix.android.interstitial.OLAndroidInterstitialLibrary;
import com.pribelix.android.json.ConstructJson;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's entry point for the game: sessions, app events, location updates, split tests of
 * local notifications and the interstitial registered for app open. Every post goes to
 * URL_BASE/appKey/trackingId/path with the ConstructJson body plus the call's own fields.
 */
public class OlAndroidLibrary {

	static final String TAG = "OLAL-Lib";

	/**
	 * A pause ends the session only when no resume follows within this time, so that moving
	 * between the game and the interstitial screen keeps one session.
	 */
	static final long SESSION_END_DELAY_MILLIS = 1000;

	/**
	 * Created on the first getInstance call and kept for the process; the tests clear it by
	 * reflection to start fresh.
	 */
	private static OlAndroidLibrary library;

	/**
	 * pHash of the notification that opened the game. registerResume sets it from the "p" extra
	 * and mSessionEnd clears it, so it is null in a session not begun from a notification.
	 */
	public String pHash;

	OLSettings mSettings;

	OlInterstitial mAppOpenInterstitial;

	OLLocalNotificationManager mLocalNotificationManager;

	/**
	 * True from the session/start post until mSessionEnd runs; it decides whether a resume starts
	 * a new session or cancels a pending end.
	 */
	boolean mIsSessionActive;

	/**
	 * Bound to the main looper, so mSessionEnd always runs on the main thread, whichever thread
	 * called registerPause.
	 */
	final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Runs SESSION_END_DELAY_MILLIS after the latest pause unless a resume has removed it first.
	 */
	final Runnable mSessionEnd = new Runnable() {
		public void run() {
			mIsSessionActive = false;
			// Posted before the reset, so it carries the id of the session that ends.
			post(mSettings.getAppKey(), mSettings.getTrackingId(), "session/end", new OlPostCallForwardHandler(OlAndroidLibrary.this));
			// Counts completed sessions in shared preferences; apply writes them to disk
			// asynchronously.
			mSettings.mEditor.putInt("OL_Session_Count", mSettings.getSessionCount() + 1).apply();
			pHash = null;
			mSettings.updateSettingsForSessionEnd();
		}
	};

	public static OlAndroidLibrary getInstance() {
		if (library == null) {
			library = new OlAndroidLibrary();
		}
		return library;
	}

	/**
	 * Refreshes mSettings from the context and returns it. Every entry point with a Context calls
	 * this first, so later calls without one find the settings set.
	 */
	OLSettings settings(Context context) {
		mSettings = OLSettings.getInstance(context);
		return mSettings;
	}

	public String get_os_name() {
		return "Android";
	}

	/**
	 * For example, null or a zero-length key gives false and "k" gives true; each of register,
	 * pause and post checks this before doing anything.
	 */
	public static boolean validateAppKeyLength(String appKey) {
		return appKey != null && appKey.length() > 0;
	}

	public String getAppKey(Context context) {
		return settings(context).getAppKey();
	}

	public String getTrackingId() {
		return mSettings.getTrackingId();
	}

	public void registerAppEvent(String appKey, String event, String data, Context context, String phash) {
		settings(context);
		// The given appKey is used as is, not the stored one. A null data or phash drops that key
		// from the body, because JSONObject.put removes a key for a null value.
		post(appKey, mSettings.getTrackingId(), "event", new OlPostCallLogHandler(this), "event", event, "data", data, "phash", phash);
	}

	/**
	 * Called from the onResume of each of the game's activities. Starts a session unless one is
	 * still alive, and runs the app-open interstitial once a session when the game was not opened
	 * from a notification.
	 */
	public void registerResume(String appKey, Activity activity) {
		if (!validateAppKeyLength(appKey)) {
			Log.i(TAG, "OlAndroidLibrary: ###ERROR### - INVALID APP KEY - Resume not registered");
			return;
		}
		OLSettings settings = settings(activity);
		settings.setAppKey(appKey);

		// An activity opened from a local notification carries its pHash as "p".
		Intent intent = activity.getIntent();
		String phash = intent.getStringExtra("p");
		if (phash != null) {
			pHash = phash;
			settings.mIsPushMessageOpened = true;
			// Removing the extra after reading it keeps a later resume of the same activity from
			// counting as another notification open.
			intent.removeExtra("p");
		}

		if (mIsSessionActive) {
			// A resume within the delay after a pause lands here: cancelling mSessionEnd keeps the
			// session, and no second session/start is posted.
			mHandler.removeCallbacks(mSessionEnd);
		} else {
			mIsSessionActive = true;
			post(appKey, settings.getTrackingId(), "session/start", new OlPostCallForwardHandler(this));
		}

		if (mAppOpenInterstitial != null && !settings.mIsAppOpenInterstitialShown && !settings.mIsPushMessageOpened) {
			// The flag is set before the placement call, so any later resume in the session skips
			// this branch, even while the placement is still being fetched.
			settings.mIsAppOpenInterstitialShown = true;
			mAppOpenInterstitial.appOpenInterstitialPlacement(activity);
		}
	}

	/**
	 * Called from the onPause of each of the game's activities; the session ends unless another
	 * resume follows soon.
	 */
	public void registerPause(String appKey, Activity activity) {
		if (!validateAppKeyLength(appKey)) {
			Log.i(TAG, "OlAndroidLibrary: ###ERROR### - INVALID APP KEY - Pause not registered");
			return;
		}
		settings(activity).setAppKey(appKey);
		// Removing first keeps only one pending end and restarts the delay from the latest pause;
		// for example, pauses at 0 ms and 600 ms end the session at 1600 ms.
		mHandler.removeCallbacks(mSessionEnd);
		mHandler.postDelayed(mSessionEnd, SESSION_END_DELAY_MILLIS);
	}

	public void geoLocationUpdate(Location location, String trackingId, Context context) {
		settings(context);
		// Uses the trackingId argument rather than the stored one; the fix's coordinates, accuracy
		// and time go into the body as numbers and the provider as a string.
		post(mSettings.getAppKey(), trackingId, "location", new OlPostCallLogHandler(this),
				"latitude", location.getLatitude(), "longitude", location.getLongitude(),
				"accuracy", location.getAccuracy(), "provider", location.getProvider(), "time", location.getTime());
	}

	/**
	 * Posts a notification to the split test; its reply, the push text to show and its pHash,
	 * goes to the handler.
	 */
	public void splitTestNotification(String notification, String campaign, final OLAndroidAsyncResponseHandler handler) {
		// mSettings must already be set by an earlier call that took a Context. The handler hears
		// only a successful reply holding both phash and pushtext; failures and malformed replies
		// are only logged.
		post(mSettings.getAppKey(), mSettings.getTrackingId(), "splittest", new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					handler.onSuccess(new OLSplitTestReturnObject(response));
				} catch (JSONException e) {
					Log.e(TAG, "OlAndroidLibrary: Split test reply not understood: " + response);
				}
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				Log.e(TAG, "OlAndroidLibrary: Split test failed: " + e + ": " + errorResponse);
			}
		}, "notification", notification, "campaign", campaign);
	}

	/**
	 * Created once, with the settings current at that call; later calls return the same manager
	 * whatever context they pass.
	 */
	public OLLocalNotificationManager getLocalNotificationManager(Context context) {
		if (mLocalNotificationManager == null) {
			mLocalNotificationManager = new OLLocalNotificationManager(settings(context));
		}
		return mLocalNotificationManager;
	}

	public void scheduleLocalNotification(String notification, String campaign, long delayInMilliseconds, String metadata, Intent intent, int smallIconId, OlScheduleLocalNotificationCompletionHandler completionHandler, Context context) {
		getLocalNotificationManager(context).scheduleLocalNotification(notification, campaign, delayInMilliseconds, metadata, intent, smallIconId, completionHandler);
	}

	public void rescheduleLocalNotification(String scheduledLocalNotificationId, Intent localNotification, long delay, Context context) {
		getLocalNotificationManager(context).rescheduleLocalNotification(scheduledLocalNotificationId, localNotification, delay);
	}

	public void clearAllScheduledLocalNotifications(Intent localNotification, Context context) {
		getLocalNotificationManager(context).clearAllScheduledLocalNotifications(localNotification);
	}

	/**
	 * The reply to a session post may carry the portfolio's app key and tracking id.
	 */
	static void handlePostSuccess(OlAndroidLibrary library, int statusCode, String content) {
		Log.i(TAG, "OlAndroidLibrary: Async Http Post Call Response: " + statusCode + " : " + content);
		try {
			// A reply that is not a JSON object is logged and ignored, and keys absent from the
			// reply leave the stored ids as they are.
			JSONObject reply = new JSONObject(content);
			// The app key is stored first, so that the change event of the tracking id carries it.
			if (reply.has("portfolioappkey")) {
				library.mSettings.setPortfolioAppKey(reply.getString("portfolioappkey"));
			}
			if (reply.has("portfoliotrackingid")) {
				library.mSettings.setPortfolioTrackingId(reply.getString("portfoliotrackingid"));
			}
		} catch (JSONException e) {
			Log.i(TAG, "OlAndroidLibrary: Post reply is no JSON object: " + content);
		}
	}

	static void handlePostFailure(OlAndroidLibrary library, Throwable error, String content) {
		Log.i(TAG, "OlAndroidLibrary: Async Http Post Call Error: " + error + " : Content :" + content);
	}

	/**
	 * Tells the service of the new portfolio tracking id; the body carries the new and the
	 * previous one.
	 */
	static void portfolioTrackingIdWasChanged() {
		OlAndroidLibrary library = getInstance();
		library.post(library.mSettings.getAppKey(), library.mSettings.getTrackingId(), "portfolio", new OlPostCallLogHandler(library));
	}

	/**
	 * fields are name, value pairs added to the ConstructJson body. Nothing is posted for an
	 * empty app key.
	 */
	public void post(String appKey, String trackingId, String path, AsyncHttpResponseHandler handler, Object... fields) {
		if (!validateAppKeyLength(appKey)) {
			Log.i(TAG, "OlAndroidLibrary: ###ERROR### - INVALID APP KEY - " + path + " not posted");
			return;
		}
		try {
			JSONObject body = new ConstructJson(mSettings).constructGetInterstitialBodyContent();
			// fields must alternate String names and values, so its length must be even. A name
			// that matches a key from ConstructJson overwrites that key.
			for (int i = 0; i < fields.length; i += 2) {
				body.put((String) fields[i], fields[i + 1]);
			}
			// Only the tracking id is URL-encoded; for example, appKey "k", trackingId "a b" and
			// path "event" give URL_BASE + "/k/a%20b/event".
			String url = OLAndroidInterstitialLibrary.URL_BASE + "/" + appKey + "/" + Uri.encode(trackingId) + "/" + path;
			// PluginSandbox counts these "Payload" log lines to learn how many posts were sent, so
			// their wording must stay as it is.
			Log.i(TAG, "OlAndroidLibrary: Post " + url + " Payload: " + body);
			// The call returns at once; the handler runs later with the reply or the failure.
			new AsyncHttpClient().post(null, url, new StringEntity(body.toString()), "application/json", handler);
		} catch (JSONException e) {
			Log.e(TAG, "OlAndroidLibrary: failed to construct " + path + " payload: " + e);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "OlAndroidLibrary: failed to encode " + path + " payload: " + e);
		}
	}
}
