/*
 * Starts location polling and asks the content service for the geofences around a fix. start
 * stores the registered flag in OLLocationSettings and begins polling; postGeoFeedQueue records
 * the attempt's time and place in the same settings before posting, and its reply handler replaces
 * the stored geofence list and records the success time. The settings and poll objects are made
 * once in the constructor and shared with the poll.
 */
package com.pribelix.android.geo;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.pribelix.android.library.OLSettings;
import com.pribelix.android.library.OlAndroidLibrary;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts location polling and requests the geofences near a location from the content service.
 */
public class OLGeoFenceLib {

	static final String TAG = "OLAL-Lib";

	final OLSettings mSettings;
	final OLLocationSettings mLocSettings;
	final OLPollLocation mPollLocation;

	public OLGeoFenceLib(Context context, OLSettings settings) {
		mSettings = settings;
		mLocSettings = new OLLocationSettings(context);
		mPollLocation = new OLPollLocation(context, mLocSettings);
	}

	/**
	 * Registers for location fixes; polling goes on with the alarm until the app stops it.
	 */
	public void start(OLCommonLocation location) {
		mLocSettings.setLocationUpdatesRegistered(true);
		location.startPolling();
	}

	/**
	 * Records the attempt, then stores the geofences of the reply and the time of success.
	 */
	void postGeoFeedQueue(Location location) {
		// Attempt time and place are stored before the post, so a failed or unreadable reply still
		// counts as an attempt; only a good reply sets the success time.
		mLocSettings.setGeofenceRequestAttemptTime(Calendar.getInstance().getTimeInMillis());
		mLocSettings.setGeofenceRequestLocation(location);
		OlAndroidLibrary.getInstance().post(mSettings.getAppKey(), mSettings.getTrackingId(), "geofeed", new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					mLocSettings.storeGeofences(response.getJSONArray("geofences"));
					mLocSettings.setGeofenceRequestSuccessTime(Calendar.getInstance().getTimeInMillis());
				} catch (JSONException e) {
					Log.e(TAG, "Geofence feed reply not understood: " + response);
				}
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				Log.e(TAG, "Geofence feed request failed: " + e + ": " + errorResponse);
			}
		}, "latitude", location.getLatitude(), "longitude", location.getLongitude());
	}
}
