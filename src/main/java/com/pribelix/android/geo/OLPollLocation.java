/*
 * Runs one location poll and schedules the next. onReceive builds a new OLCommonLocation to poll
 * again; poll asks the best enabled provider for fixes on the main looper through the given
 * listener, then, whether or not a provider was found, sets the next alarm with the delay at the
 * stored back-off index and stores the next index, capped at the last.
 */
package com.pribelix.android.geo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

/**
 * Polls the location: each poll asks the best enabled provider for one fix and sets the alarm
 * for the next poll, each one later than the last (back-off). The alarm comes back here.
 */
public class OLPollLocation extends BroadcastReceiver {

	static final String TAG = "OLAL-Lib";

	/**
	 * The waits between polls; the last one repeats.
	 */
	static final long[] BACK_OFF_SECONDS = {60, 300, 900, 3600};

	Context mContext;
	OLLocationSettings mLocSettings;

	/**
	 * Used when the alarm's broadcast creates the receiver; mContext and mLocSettings stay null,
	 * so only onReceive may run on such an instance.
	 */
	public OLPollLocation() {
	}

	OLPollLocation(Context context, OLLocationSettings locSettings) {
		mContext = context;
		mLocSettings = locSettings;
	}

	/**
	 * The poll alarm set through OLCommonLocation.delayExecution.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		new OLCommonLocation(context).poll();
	}

	void poll(OLLocationListener listener) {
		LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		String provider = locationManager.getBestProvider(new Criteria(), true);
		if (provider == null) {
			Log.i(TAG, "No location provider is enabled.");
		} else {
			try {
				locationManager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
			} catch (SecurityException e) {
				Log.i(TAG, "No permission to read the location: " + e);
			}
		}
		int index = mLocSettings.getPollBackOffIndex();
		OLCommonLocation.delayExecution(mContext, OLPollLocation.class, BACK_OFF_SECONDS[index] * 1000);
		// Example: index 0 waits 60 s and stores 1; index 3 waits 3600 s and stores min(4, 3) = 3.
		mLocSettings.setPollBackOffIndex(Math.min(index + 1, BACK_OFF_SECONDS.length - 1));
	}

	void stop(OLLocationListener listener) {
		((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
	}
}
