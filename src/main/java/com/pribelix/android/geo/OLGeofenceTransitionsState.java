/*
 * Keeps one int per geofence id in the location preferences, under OL_Geofence_Transition_
 * followed by the id, and compares new transitions against it.
 */
package com.pribelix.android.geo;

import android.content.SharedPreferences;

import java.util.Map;

/**
 * The last transition of each geofence (1 entered, 2 exited), kept with the location settings so
 * that every poll sees it. A geofence with none counts as exited.
 */
public class OLGeofenceTransitionsState {

	static final String TRANSITION_KEY = "OL_Geofence_Transition_";

	final SharedPreferences mPreferences;

	OLGeofenceTransitionsState(SharedPreferences preferences) {
		mPreferences = preferences;
	}

	/**
	 * True when type is a new transition for a stored geofence.
	 */
	boolean isPollWithTransition(String id, int type, Map<String, SimpleGeofence> geofences) {
		// Example: a stored geofence with nothing saved reads 2, so entering (1) counts as new and
		// exiting (2) does not.
		return geofences.containsKey(id) && mPreferences.getInt(TRANSITION_KEY + id, 2) != type;
	}

	void setTransition(String id, int type) {
		mPreferences.edit().putInt(TRANSITION_KEY + id, type).apply();
	}
}
