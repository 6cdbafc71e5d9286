/*
 * Holds one geofence read from a feed entry; id, latitude, longitude and radius must all be
 * present, or the constructor throws JSONException.
 */
package com.pribelix.android.geo;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A circular geofence from the geofence feed: id, centre and radius in metres.
 */
public class SimpleGeofence {

	private final String mId;
	private final double mLatitude;
	private final double mLongitude;
	private final float mRadius;

	SimpleGeofence(JSONObject geofence) throws JSONException {
		mId = geofence.getString("id");
		mLatitude = geofence.getDouble("latitude");
		mLongitude = geofence.getDouble("longitude");
		mRadius = (float) geofence.getDouble("radius");
	}

	public String getId() {
		return mId;
	}

	public float getRadius() {
		return mRadius;
	}

	/**
	 * The centre as a Location, for distances.
	 */
	public Location toLocation() {
		// Only latitude and longitude are set, enough for distanceTo against a fix.
		Location centre = new Location("geofence");
		centre.setLatitude(mLatitude);
		centre.setLongitude(mLongitude);
		return centre;
	}
}
