package com.pribelix.android.library;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.util.Log;

import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide holder of library settings, backed by the "OL_Prefs_Keys" shared preferences file.
 * Most values are re-read from preferences on each call. Install times, app name and version are
 * cached in fields.
 */
public class OLSettings {

    private static OLSettings settings;
    final String TAG = "OLAL-Lib";
    
	// Library Session ID. Needs to be created per app session not per call.
	private String mSessionId;
	//Context for shared preferences.
	Context mContext;
	
	//Key for storing the customers app key.
	String AppKeyKey = "OL_App_Key";
	
	/**
	 * Application name. See getAppName() for details.
	 */
	String mAppName;
	
	/**
	 * Application version. See getAppVersion() for details.
	 */
	String mAppVersion;

	private long mAppCleanInstallTime;
	
	// Install date of a library being used.
	private long mLibraryInstallTime;

	String mPrevPortfolioTrackingId;

	static final String PORTFOLIO_TRACKING_ID_KEY = "OL_Portfolio_Tracking_Id";

	static final String PORTFOLIO_APP_KEY_KEY = "OL_Portfolio_App_Key";

	static final String FIRST_APP_OPEN_OCCURRED_KEY = "OL_FIRST_APP_OPEN_OCCURRED";

	public boolean mIsAppOpenInterstitialShown;

	public boolean mIsPushMessageOpened;

	SharedPreferences mPreferences;
	
	SharedPreferences.Editor mEditor;

    private String mAppKey;

	boolean mIsFirstAppOpenSession = false;
	
	final String SCHEDULED_LOCAL_NOTIFICATIONS_KEY = "Scheduled_local_notifications";
	
    
    /**
     * Get the singleton instance, creating it on first use.
     */
	public static OLSettings getInstance(Context context)
	{
		// Only the context from the first call is kept. Later calls return the same instance and
		// ignore their argument.
		if ( settings == null )
		{ 
			settings = new OLSettings(context);
		}
		
		return settings;
	}
	
	/**
	 * Constructor 
	 */
	private OLSettings(Context context)
	{
		mPreferences = context.getSharedPreferences("OL_Prefs_Keys" , Context.MODE_PRIVATE );
		// One editor is reused for every write. Each put takes effect in memory once apply() is
		// called.
		mEditor  = mPreferences.edit();
		// Empty string when no key has been stored yet.
		mAppKey = mPreferences.getString(AppKeyKey, "");
		mContext = context;
	}
    
    public Context getContext(){
    	return mContext;
    }
    
    /**
     * Get the customers application key.
     */
    public String getAppKey(){
    	return mAppKey;
    }
    
    /**
     * Assign the customers application key.
     */
    public void setAppKey(String appKey){
    	mEditor.putString(AppKeyKey, appKey);
		mEditor.apply();
		mAppKey = appKey;
    }
	

	/**
	 * Get the pHash held by the library instance.
	 */
    public String getPhash(){
    	return OlAndroidLibrary.getInstance().pHash;
    }
    
    /**
     * Get the platform name.
     */
    public String getPlatform(){
    	return OlAndroidLibrary.getInstance().get_os_name();
    }
	
	/**
	 * Get the current remote user.
	 */
	public String getTrackingId(){

		return mPreferences.getString("OL_Tracking_ID", "");
		
	}
	
	/**
	 * Get the previous tracking ID.
	 */
	public String getPrevTrackingId(){
		
		return mPreferences.getString("OL_Prev_Tracking_ID", "");
	}
	
    /**
     * Retrieve the installation date of the application.
     */
	public long getAppCleanInstallTime() throws NameNotFoundException {
		// Zero means "not loaded yet". The package manager is queried once and the result cached.
		// NameNotFoundException propagates to the caller.
		if (0 == mAppCleanInstallTime) {
			PackageManager packageManager = mContext.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
			mAppCleanInstallTime = packageInfo.firstInstallTime;
		}
		return mAppCleanInstallTime;
	}

	/**
	 * Get library installation date, storing the current time if none is known yet.
	 */
	public long getLibraryInstallTime() {
		// Checks the field first, then preferences. When both are zero the current time is taken,
		// so the first call on a new install fixes the value.
		if (0 == mLibraryInstallTime) {
			mLibraryInstallTime = mPreferences.getLong("OL_LIBRARY_INSTALL_DATE", 0);
			if (0 == mLibraryInstallTime) {
				mLibraryInstallTime = System.currentTimeMillis();
				mEditor.putLong("OL_LIBRARY_INSTALL_DATE", mLibraryInstallTime);
				mEditor.apply();
			}
		}
		return mLibraryInstallTime;
	}

	/**
	 * Retrieves the session id, creating a new one if the current session has none.
	 */
	public String getSessionId(){
		// After each session end a new random ID is made on first use, so every session gets its
		// own ID.
		if (mSessionId == null) {
			mSessionId = UUID.randomUUID().toString();
		}
		return mSessionId;
	}

	/**
	 * Resets settings that are valid only for the current session.
	 */
	public void updateSettingsForSessionEnd() {
		// Clears everything scoped to one session. The next getSessionId() and
		// isFirstAppOpenSession() calls start fresh.
		resetSessionId();
		resetPrevPortfolioTrackingId();
		mIsAppOpenInterstitialShown = false;
		mIsPushMessageOpened = false;
		resetFirstAppOpenSession();
	}

	void resetPrevPortfolioTrackingId() {
		mPrevPortfolioTrackingId = null;
	}

	/**
	 * Resets the session ID.
	 * This is done after a session ends.
	 */
	void resetSessionId() {
		mSessionId = null;
	}

	void setPortfolioAppKey(String portfolioAppKey) {
		// Empty keys are ignored and an unchanged key causes no write. The stored default is null,
		// so the first non-empty key always differs.
		if (portfolioAppKey.length() > 0 && ! portfolioAppKey.equals( getPortfolioAppKey() )) {
			mEditor.putString(PORTFOLIO_APP_KEY_KEY, portfolioAppKey);
			mEditor.apply();
		}
	}

	public String getPortfolioAppKey() {
		return mPreferences.getString( PORTFOLIO_APP_KEY_KEY, null );
	}

	void setPortfolioTrackingId(String portfolioTrackingId) {
		// The stored default is "", so the comparison works before any ID has been saved.
		String prevPortfolioTrackingId = getPortfolioTrackingId();
		if (! prevPortfolioTrackingId.equals(portfolioTrackingId) ) {
			// The new ID is stored and the previous one recorded before the library is told of the
			// change.
			mEditor.putString(PORTFOLIO_TRACKING_ID_KEY, portfolioTrackingId);
			mEditor.apply();
			setPrevPortfolioTrackingId(prevPortfolioTrackingId);
			OlAndroidLibrary.portfolioTrackingIdWasChanged();
		}
	}

	public String getPortfolioTrackingId() {
		return mPreferences.getString( PORTFOLIO_TRACKING_ID_KEY, "");
	}

	public String getPrevPortfolioTrackingId() {
		return mPrevPortfolioTrackingId;
	}

	void setPrevPortfolioTrackingId(String prevPortfolioTrackingId) {
		// An empty previous ID (first assignment) leaves the recorded previous ID as it was.
		if(!prevPortfolioTrackingId.equals("") ) {
			mPrevPortfolioTrackingId = prevPortfolioTrackingId;
		}
	}

	boolean isFirstAppOpenOccurred() {
		return mPreferences.getBoolean(FIRST_APP_OPEN_OCCURRED_KEY, false);
	}

	void setIsFirstAppOpenOccurred(boolean value) {
		mEditor.putBoolean(FIRST_APP_OPEN_OCCURRED_KEY, value);
		mEditor.apply();
	}

	public Boolean isFirstAppOpenSession() {
		// Once true, this stays true until resetFirstAppOpenSession(). The persisted flag limits
		// it to one session per install unless the flag is set back to false.
		if (! mIsFirstAppOpenSession) {
			try {
				long appInstallTime = getAppCleanInstallTime();
				long libraryInstallTime = getLibraryInstallTime();
				// Example: app installed at T, library time T + 23 h. That is within the window,
				// so this open counts as the first.
				if ( isDateWithinTwentyFourHoursOfDate(appInstallTime, libraryInstallTime) && ! isFirstAppOpenOccurred()) {
					setIsFirstAppOpenOccurred(true);
					mIsFirstAppOpenSession = true;
				}
			} catch (PackageManager.NameNotFoundException e) {
				Log.i(TAG, e.toString());
			}
		}
		return mIsFirstAppOpenSession;
	}

	/**
	 * This method should be called when the session is over.
	 */
	void resetFirstAppOpenSession() {
		mIsFirstAppOpenSession = false;
	}

	/**
	 * Only checks that the library time is less than 24 h after the app install time. A library
	 * time earlier than the app install also passes.
	 */
	boolean isDateWithinTwentyFourHoursOfDate(long appInstallTime, long libraryInstallTime) {
		// 86,400,000 ms, which fits in an int.
		long twentyFourHours = 1000*60*60*24; // millis -> sec -> min -> hour -> day
		return libraryInstallTime < appInstallTime + twentyFourHours;
	}

	public String getAppVersion(){
		// If versionName itself is null, the lookup repeats on the next call.
		if(mAppVersion == null){
			try {
				PackageManager pm = mContext.getPackageManager();
				mAppVersion = pm.getPackageInfo(mContext.getPackageName(), 0).versionName;
			} catch (Exception e) {
			// Use default version string and log event.
				mAppVersion = "1.0";
				Log.i(TAG, "OlAndroidLibrary: ###ERROR### - Problems getting App Version Name");
			}
		}
		return mAppVersion;
	}
	

	/**
	 * Get Shared preference session count.
	 */
    public int getSessionCount(){
    	// Defaults to 1 when no count has been stored.
    	return mPreferences.getInt("OL_Session_Count", 1);
    }
    
	/**
	 * Get application name.
	 */
	String getAppName() {
		if (mAppName == null) {
            PackageManager pm = mContext.getPackageManager();
            ApplicationInfo ai;
            try {
            	ai = pm.getApplicationInfo( mContext.getPackageName(), 0);
            } catch (final NameNotFoundException e) {
            	ai = null;
            }
            // "(unknown)" is cached like a real label, so a failed lookup is not retried.
            mAppName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
        }
		return mAppName;
	}   


	/**
	 * Add scheduled local notification, keyed by its ID, to the list of scheduled notifications.
	 */
	public void addScheduledLocalNotificationId(Intent intent){
		// The whole map is read, updated and written back on each call.
		JSONObject localNotifications = getScheduledLocalNotifications();
		try {
			JSONObject scheduledLocalNotification = new JSONObject();
			// Every extra is copied. The entry is keyed by the NOTIFICATION_ID extra, which must
			// be a String. Adding the same ID again replaces the earlier entry.
			Bundle data = intent.getExtras();
			Iterator<?> it = data.keySet().iterator();
			while(it.hasNext()){
				String key = (String) it.next();
				scheduledLocalNotification.put(key, data.get(key));
			}
			String notificationId = (String) data.get(OLLocalNotification.NOTIFICATION_ID);
			localNotifications.put(notificationId, scheduledLocalNotification);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// Runs even after a JSON error, writing the map as it stood at that point.
		setScheduledLocalNotifications(localNotifications);
	}
	
	/**
	 * Store list of scheduled local notification IDs.
	 */
	void setScheduledLocalNotifications(JSONObject localNotifications){
		mEditor.putString(SCHEDULED_LOCAL_NOTIFICATIONS_KEY,localNotifications.toString() );
		mEditor.apply();
	}
	
	/**
	 * Return scheduled local notification when given ID of existing notification.
	 */
	JSONObject getScheduledNotification(String notificationId) throws JSONException {
		JSONObject scheduledLocalNotifications = getScheduledLocalNotifications();
		// get() throws JSONException when no entry has this ID.
		JSONObject scheduledLocalNotification = (JSONObject) scheduledLocalNotifications.get(notificationId);
		return scheduledLocalNotification;
	}
	
	/**
	 * Return list of scheduled local notification IDs.
	 */
	public JSONObject getScheduledLocalNotifications(){
		JSONObject scheduledLocalNotifications = null;
		try {
			// A missing key parses as an empty object.
			scheduledLocalNotifications = new JSONObject(mPreferences.getString(SCHEDULED_LOCAL_NOTIFICATIONS_KEY, "{}"));
		} catch (JSONException e) {
			Log.i(TAG, "Scheduled local notifications data corrupted, reseting it's data.");
			// On unparsable data the stored map is reset to empty, but this call returns null.
			// Later calls get the empty object.
			setScheduledLocalNotifications(new JSONObject());
			e.printStackTrace();
		}
		return scheduledLocalNotifications;
	}
	
	/**
	 * Remove list of scheduled local notifications.
	 */
	void clearAllScheduledLocalNotifications(){
		mEditor.remove(SCHEDULED_LOCAL_NOTIFICATIONS_KEY);
		mEditor.apply();
	}

	/**
	 * Remove a scheduled notification by its ID.
	 */
	public void removeScheduledLocalNotification(String notificationId) {
		JSONObject notifications = getScheduledLocalNotifications();
		// Removing an unknown ID leaves the map unchanged, though it is still written back.
		notifications.remove(notificationId);
		setScheduledLocalNotifications(notifications);
	}
	
}
