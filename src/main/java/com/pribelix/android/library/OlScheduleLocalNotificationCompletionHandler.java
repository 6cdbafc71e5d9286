package com.pribelix.android.library;

/**
 * The callback completion handler for local notification schedule call.
 */
public class OlScheduleLocalNotificationCompletionHandler {
	
	/**
	 * The callback completion handler for local notification schedule call.
	 * @param notificationId - notification ID
	 */
	public void onCompletion(String notificationId){
		// Leave empty so it can be overwritten in app code.
	}

}
