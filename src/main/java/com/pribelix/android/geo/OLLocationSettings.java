/*
 * Reads and writes the location state of polling and geofencing in one preferences file: the last
 * evaluated fix, where and when geofences were last requested and received, the poll back-off
 * index, the registered flag, the stored geofence list and, through mGeofenceTransitionState, each
 * geofence's last transition. Locations are stored as text and rebuilt from provider, latitude and
 * longitude only. Writes use apply(), so a read right after a write sees the new value.
 */
package com.pribelix.android.geo;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Location state kept in the "OL_Location_Prefs" shared preferences, so that each poll, which
 * may run in a new process, continues where the last one stopped.
 */
public class OLLocationSettings {

	static final String TAG = "OLAL-Lib";
	static final String LAST_EVALUATION_KEY = "OL_Last_Evaluation";
	static final String REQUEST_LOCATION_KEY = "OL_Geofence_Request_Location";
	static final String REQUEST_ATTEMPT_TIME_KEY = "OL_Geofence_Request_Attempt_Time";
	static final String REQUEST_SUCCESS_TIME_KEY = "OL_Geofence_Request_Success_Time";
	static final String GEOFENCES_KEY = "OL_Geofences";
	static final String BACK_OFF_INDEX_KEY = "OL_Poll_Back_Off_Index";
	static final String REGISTERED_KEY = "OL_Location_Updates_Registered";

	/**
	 * Geofence data older than this is requested again.
	 */
	long significantTimeSeconds = 3600;

	/**
	 * No new geofence request is made this soon after the last attempt.
	 */
	long timeToWaitForServerToPopulateGeofenceDataSeconds = 30;

	/**
	 * Geofence data is requested again this far from where it was last requested.
	 */
	float significantDistanceMeters = 1000;

	/**
	 * Shared with mGeofenceTransitionState, so the transition keys live in the same file as the
	 * keys above.
	 */
	final SharedPreferences mPreferences;

	OLGeofenceTransitionsState mGeofenceTransitionState;

	OLLocationSettings(Context context) {
		mPreferences = context.getSharedPreferences("OL_Location_Prefs", Context.MODE_PRIVATE);
		mGeofenceTransitionState = new OLGeofenceTransitionsState(mPreferences);
	}

	Location getLastEvaluation() {
		return restoreLocation(LAST_EVALUATION_KEY);
	}

	void setLastEvaluation(Location location) {
		storeLocation(LAST_EVALUATION_KEY, location);
	}

	Location getGeofenceRequestLocation() {
		return restoreLocation(REQUEST_LOCATION_KEY);
	}

	void setGeofenceRequestLocation(Location location) {
		storeLocation(REQUEST_LOCATION_KEY, location);
	}

	long getGeofenceRequestAttemptTime() {
		return mPreferences.getLong(REQUEST_ATTEMPT_TIME_KEY, 0);
	}

	void setGeofenceRequestAttemptTime(long time) {
		mPreferences.edit().putLong(REQUEST_ATTEMPT_TIME_KEY, time).apply();
	}

	long getGeofenceRequestSuccessTime() {
		return mPreferences.getLong(REQUEST_SUCCESS_TIME_KEY, 0);
	}

	void setGeofenceRequestSuccessTime(long time) {
		mPreferences.edit().putLong(REQUEST_SUCCESS_TIME_KEY, time).apply();
	}

	int getPollBackOffIndex() {
		// 0 until the first poll has stored an index; OLPollLocation keeps it within its back-off
		// table.
		return mPreferences.getInt(BACK_OFF_INDEX_KEY, 0);
	}

	void setPollBackOffIndex(int index) {
		mPreferences.edit().putInt(BACK_OFF_INDEX_KEY, index).apply();
	}

	boolean isLocationUpdatesRegistered() {
		return mPreferences.getBoolean(REGISTERED_KEY, false);
	}

	void setLocationUpdatesRegistered(boolean registered) {
		mPreferences.edit().putBoolean(REGISTERED_KEY, registered).apply();
	}

	/**
	 * Keeps the geofences of the feed, replacing the ones stored before.
	 */
	void storeGeofences(JSONArray geofences) {
		// Only the list is replaced; transitions saved for ids no longer in it stay under their
		// own keys.
		mPreferences.edit().putString(GEOFENCES_KEY, geofences.toString()).apply();
	}

	/**
	 * The stored geofences by id; none when the stored data cannot be read.
	 */
	Map<String, SimpleGeofence> restoreGeofences() {
		Map<String, SimpleGeofence> geofences = new LinkedHashMap<String, SimpleGeofence>();
		try {
			// Nothing stored reads as "[]" and gives an empty map.
			JSONArray stored = new JSONArray(mPreferences.getString(GEOFENCES_KEY, "[]"));
			for (int i = 0; i < stored.length(); i++) {
				SimpleGeofence geofence = new SimpleGeofence(stored.getJSONObject(i));
				// Ids are the keys: a repeated id keeps its first position with the later
				// geofence's values.
				geofences.put(geofence.getId(), geofence);
			}
		} catch (JSONException e) {
			Log.i(TAG, "Stored geofences corrupted: " + e);
			// One unreadable entry drops the whole list, geofences already read before it
			// included.
			geofences.clear();
		}
		return geofences;
	}

	/**
	 * Kept as "provider;latitude;longitude", which gives the same doubles back.
	 */
	void storeLocation(String key, Location location) {
		// Only these three values are kept; the time, accuracy and other fields of the Location
		// are lost.
		mPreferences.edit().putString(key, location.getProvider() + ";" + location.getLatitude() + ";" + location.getLongitude()).apply();
	}

	Location restoreLocation(String key) {
		String stored = mPreferences.getString(key, null);
		if (stored == null) {
			// Null when nothing was stored under the key, as before the first request.
			return null;
		}
		String[] parts = stored.split(";");
		Location location = new Location(parts[0]);
		location.setLatitude(Double.parseDouble(parts[1]));
		location.setLongitude(Double.parseDouble(parts[2]));
		// Example: "gps;51.52;-0.09" gives a gps Location at 51.52, -0.09 with no time set.
		return location;
	}
}
