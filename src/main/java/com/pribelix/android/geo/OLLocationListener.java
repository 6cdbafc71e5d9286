/*
 * Handles the fix of one poll. OLPollLocation registers it with zero time and distance, so it
 * would keep receiving fixes; onLocationChanged removes it first and then passes the fix to
 * OLCommonLocation.receivedLocation.
 */
package com.pribelix.android.geo;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;

/**
 * Takes one fix for a poll: stops listening, then hands the fix to receivedLocation.
 */
public class OLLocationListener implements LocationListener {

	final Context mContext;
	final OLCommonLocation mCommonLocation;
	final OLPollLocation mPollLocation;

	OLLocationListener(Context context, OLCommonLocation commonLocation, OLPollLocation pollLocation) {
		mContext = context;
		mCommonLocation = commonLocation;
		mPollLocation = pollLocation;
	}

	@Override
	public void onLocationChanged(Location location) {
		mPollLocation.stop(this);
		mCommonLocation.receivedLocation(mContext, location);
	}
}
