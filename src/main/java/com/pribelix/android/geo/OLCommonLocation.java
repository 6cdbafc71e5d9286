/*
 * Turns incoming device locations into geofence work. Each new location is forwarded to the
 * library, may trigger a fresh geofence data request, and is checked against the stored geofences
 * to record enter and exit transitions. The settings, poller and transition-state objects are
 * taken from the OLGeoFenceLib built in init, so this class and that library act on the same
 * instances. A recorded transition restarts location polling with the back-off reset, and the
 * OLLocationListener bound to this object carries further locations back here. Static helpers
 * schedule and cancel a repeating wake-up alarm that broadcasts to a given receiver class.
 */
package com.pribelix.android.geo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;
import android.util.Log;

import com.pribelix.android.library.OLSettings;
import com.pribelix.android.library.OlAndroidLibrary;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * 
 * @exclude 
 * Responsible for polling location and coordinating geofence functionality\geo-feed
 * 
 */
public class OLCommonLocation {
	/**
	 * Full class name, used as the log tag for every message here.
	 */
	final String TAG =OLCommonLocation.class.getName();

	Context mContext;
	public OLLocationSettings mLocSettings;
	OLGeofenceTransitionsState mGeofenceTransitionState;
	OLPollLocation mPollLocation;
	public OLGeoFenceLib mGeoFenceLib;
	OLSettings mSettings;
	
	public OLCommonLocation(Context context, OLSettings settings)
	{
		init(context,settings);
	}
	
	/**
	 * Uses the settings returned by OLSettings.getInstance for this context.
	 */
	public OLCommonLocation(Context context)
	{
		init(context,OLSettings.getInstance(context));
	}
	
	/**
	 * Must run before any other instance method, since every one of them uses the fields it sets.
	 * The last three fields are read from the new OLGeoFenceLib rather than created here.
	 */
	void init(Context context,OLSettings settings)
	{
		 mContext=context;
		 mSettings=settings;
		 mGeoFenceLib = new OLGeoFenceLib(context,mSettings);
		 mLocSettings = mGeoFenceLib.mLocSettings;
		 mPollLocation = mGeoFenceLib.mPollLocation; 
		 mGeofenceTransitionState=mLocSettings.mGeofenceTransitionState;
	}
	
	static PendingIntent createPendingIntent(Context context,Class<?> cls)
	{
		Intent intent = new Intent(context, cls);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every call for the same receiver class
		// yield a matching PendingIntent. That match is what lets unregisterDelayedExecution
		// cancel the alarm set by delayExecution.
		PendingIntent pi=PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return pi;
	}
	
	static void delayExecution(Context context,Class<?> cls,long intervalMillies)
	{
		PendingIntent pi = createPendingIntent(context, cls);
				
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE); 
        // The first fire comes one interval from now on the elapsed-realtime clock, then one every
        // interval after, waking the device; with 60000 ms it fires at about 60 s, 120 s and 180
        // s.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + intervalMillies, intervalMillies, pi);
	}
	
	static void unregisterDelayedExecution(Context context,Class<?> cls)
	{
		PendingIntent pi = createPendingIntent(context, cls);
				
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE); 
		// Both the PendingIntent and any alarm that uses it are cancelled.
		pi.cancel();
        alarmManager.cancel(pi);
	}
	
	/**
	 * Compares latitude and longitude exactly and ignores accuracy, time and provider. A fix at
	 * the same point with better accuracy therefore still counts as a duplicate.
	 */
	boolean locationsAreEqual(Location loc1,Location loc2)
	{
		return loc1.getLatitude()==loc2.getLatitude() && 
			   loc1.getLongitude() == loc2.getLongitude();
	}
	
	 /**
	  * Synchronized so that locations arriving together are evaluated one at a time against the
	  * stored last evaluation.
	  */
	 synchronized void receivedLocation(Context context, Location location)
	{
		//Early exit in case of duplicate locations
		 Location lastloc = mLocSettings.getLastEvaluation();
		 if (lastloc!=null && locationsAreEqual(lastloc,location))
			 return;
		 
		 // Stored before any further work, so a repeat of this same point is dropped by the check
		 // above.
		 mLocSettings.setLastEvaluation(location);
		 		 
		 OlAndroidLibrary.getInstance().geoLocationUpdate(location, mSettings.getTrackingId(), context);
		 
		 
		 // While a recent request attempt is still inside its waiting window, no new request is
		 // posted, but the geofence check below still runs.
		 if (!isGeofenceRequestInUse())
		 {
			 Location firstloc = mLocSettings.getGeofenceRequestLocation();
			 if (firstloc != null)
			 {
				float distanceMeters = firstloc.distanceTo(location);
				
				Calendar calc = Calendar.getInstance();
				// The cutoff is wall-clock now minus significantTimeSeconds, in milliseconds; with
				// 3600 s, a last successful request more than an hour ago counts as stale.
				calc.add(Calendar.SECOND, (int)-mLocSettings.significantTimeSeconds);
				long since = calc.getTimeInMillis();
				
				long lastdata=mLocSettings.getGeofenceRequestSuccessTime();
			
				//Request geofence data if a significant distance or a significant time has passed
				if (mLocSettings.significantDistanceMeters<=distanceMeters || lastdata < since)
				{
					// Example: with a 500 m threshold, a location 620 m from the last request
					// point triggers a request even if the data is fresh. One 100 m away triggers
					// only when the success time is older than the cutoff.
					logLocationEvent(String.format("Significant Change- Last geofence data request distance :%2.2f,  time :%d, location:",distanceMeters,lastdata),location);
					mGeoFenceLib.postGeoFeedQueue(location);
				}
			 }
			 else
			 {
				//Initial request of geofence data
				logLocationEvent("First location", location);
				// With no stored request location, any location reaching here posts the first
				// request.
				mGeoFenceLib.postGeoFeedQueue(location);
			 }	 
		 }
		 
		 
		 updateGeofencesStateWithLocation(location);
	}
	
	 /**
	  * True while the last request attempt is at or after now minus
	  * timeToWaitForServerToPopulateGeofenceDataSeconds. With a 30 s wait, an attempt 10 s ago
	  * returns true and one 40 s ago returns false.
	  */
	 boolean isGeofenceRequestInUse()
	 {
		 boolean rc=true;
		 Calendar calc = Calendar.getInstance();
		 calc.add(Calendar.SECOND, (int)-mLocSettings.timeToWaitForServerToPopulateGeofenceDataSeconds);
		 long since = calc.getTimeInMillis();
		 long last = mLocSettings.getGeofenceRequestAttemptTime();
		 if (last < since)
			 rc=false;
		 
		 return rc;
	 }
	
	 /**
	  * A geofence counts as entered only when the distance is strictly below its radius, so a
	  * point exactly on the edge is listed as exited. With no stored geofences both lists stay
	  * empty and polling is not started.
	  */
	 void updateGeofencesStateWithLocation(Location location)
	{
		Map<String, SimpleGeofence> geofences = mLocSettings.restoreGeofences();
		ArrayList<String> entered = new ArrayList<String>();
		ArrayList<String> exited = new ArrayList<String>();
		
		for(SimpleGeofence geofence : geofences.values()){
			Location loc = geofence.toLocation();
			float mDistance = location.distanceTo(loc);		
			if(mDistance < geofence.getRadius()){
				Log.v(TAG, "Manually calculated location within geofence id: " + geofence.getId() + " with accuracy: " + location.getAccuracy());
				entered.add(geofence.getId());
			}else{
				Log.v(TAG, "Manually calculated location outside of geofence id: " + geofence.getId() + " with accuracy: " + location.getAccuracy());
				exited.add(geofence.getId());
			}
		}
		// 1 = entered, 2 = exited; exit states are only evaluated when no entry was recorded
		if(updateTransitionStates(entered, 1, geofences) || updateTransitionStates(exited, 2, geofences)){
			startPolling();
		}	
	}
	
	 /**
	  * Unlike poll, this resets the back-off index to 0 first, so polling after a transition
	  * starts from the first back-off step.
	  */
	 void startPolling()
	{
		mLocSettings.setPollBackOffIndex(0);
		mPollLocation.poll(new OLLocationListener(mContext, this, mPollLocation)); 
	}
	
	 /**
	  * Checks every id rather than stopping at the first match, so all qualifying geofences get
	  * their new transition recorded. Returns true if at least one did.
	  */
	 boolean updateTransitionStates(List<String> ids, int type, Map<String, SimpleGeofence> geofences)
	{
		boolean found=false;
		for(int i=0; i < ids.size(); i++)
		{
			String id = ids.get(i);
			if(mGeofenceTransitionState.isPollWithTransition(id, type, geofences))
			{
				String t = getTransitionString(type);
				Log.d(TAG, "Set New transition :"+t+" for geofence: "+id);
				mGeofenceTransitionState.setTransition(id, type);
				found=true;
			}
		}
		
		return found;
	}
	
	/**
	 * This method is used to force location polling
	 */
	 void poll(){
		// Leaves the back-off index as it is.
		mPollLocation.poll(new OLLocationListener(mContext, this, mPollLocation)); 
	}
	
	 void logLocationEvent(String title,Location latestLocation)
	{
		Log.d(TAG,title+": "+latestLocation.getProvider()+", "+latestLocation.getLatitude()+", "+latestLocation.getLongitude());
	}
	
	 void restoreRegistrationIfRequired()
	 {
		 // Restarts the geofence library only when location updates were registered before.
		 if (mLocSettings.isLocationUpdatesRegistered())
		 {
			 mGeoFenceLib.start(this);
		 }
	 }
	 
		 String getTransitionString(int transitionCode)
	{
		// Codes other than 1 and 2 fall back to this text.
		String transitionName="Unknown transition";
		switch (transitionCode) 
		{
			case 1:
				transitionName = "Entered";
				break;
			case 2:
				transitionName = "Exited";
				break;
			default:
				break;
		}
		return transitionName;
	}
}
