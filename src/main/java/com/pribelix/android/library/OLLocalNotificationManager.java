package com.pribelix.android.library;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * *********************************************************************************
 * Handles scheduling, caching, restoration and cancellation of local
 * notifications.
 **********************************************************************************
 */
public class OLLocalNotificationManager {

    final String TAG = "OLAL-Lib";
    //Saved user settings
    OLSettings mSettings;
    Context mContext;

    /**
     * The context is taken from the settings object, so both share one context.
     */
    OLLocalNotificationManager(OLSettings settings) {
        mSettings = settings;
        mContext = settings.getContext();
    }

    /**
     * *********************************************************************************
     * Schedules a local notification to be delivered to the user after a
     * specified delay. The notification id is passed to the completion handler.
     *
     * @param notification        the notification to split test.
     * @param campaign            the campaign used to select the local push.
     * @param delayInMilliseconds delay before the notification fires.
     * @param metadata            JSON metadata added to the opened intent.
     * @param intent              intent to open when the notification is tapped.
     * @param smallIconId         resource id of the small icon.
     * @param completionHandler   receives the scheduled notification id, may be null.
     **********************************************************************************
     */
    void scheduleLocalNotification(String notification, String campaign, final long delayInMilliseconds, final String metadata, final Intent intent, final int smallIconId, final OlScheduleLocalNotificationCompletionHandler completionHandler) {
        //Calls split test for the provided notification and schedules the
        //resulting push text and phash with the alarm manager service.

        OlAndroidLibrary.getInstance().splitTestNotification(notification, campaign, new OLAndroidAsyncResponseHandler() {

            @Override
            public void onSuccess(OLSplitTestReturnObject response) {
                //Marshall the data to be sent to the OLAndroidLibrary.
                String phash = response.getPhash();
                String pushText = response.getPushText();

                // The icon id is passed as a string because OLLocalNotification parses it back
                // with Integer.parseInt. The handler gets the id only after the split test
                // succeeds.
                String localNotificationId = OLLocalNotificationManager.this.scheduleLocalNotification(phash, pushText, Integer.toString(smallIconId), delayInMilliseconds, metadata, intent);
                if (completionHandler != null) {
                    completionHandler.onCompletion(localNotificationId);
                }
            }
        });
    }
    //Helper to schedule local notification intents

    public String scheduleLocalNotification(String phash, String pushText, String smallIconId, long delayInMilliseconds, String metadata, Intent onNotificationOpen) {
        //Use the current time as a unique request code.
        int uniqueID = (int) (new Date().getTime());

        //With each local push, create a unique id for the local push
        String scheduledLocalNotificationId = Integer.toString(uniqueID);

        // uniqueID is the low 32 bits of the current time in ms, so it can be negative; for
        // example 4294967297 becomes 1. It serves as both the alarm request code and the
        // notification id string, and Integer.parseInt in reschedule and cancel recovers the same
        // int. Two calls in the same millisecond get the same code, and FLAG_UPDATE_CURRENT then
        // makes the second replace the first's extras.
        Intent i = new Intent(mContext, OLLocalNotification.class);
        i.putExtra(OLLocalNotification.PUSH_TEXT, pushText);
        i.putExtra(OLLocalNotification.PHASH, phash);
        i.putExtra(OLLocalNotification.NOTIFICATION_ID, scheduledLocalNotificationId);
        i.putExtra(OLLocalNotification.SMALL_ICON_ID, smallIconId);
        i.putExtra(OLLocalNotification.METADATA, metadata);
        // A string extra, so the settings record and a restore for rescheduling keep it.
        i.putExtra(OLLocalNotification.OPEN_INTENT, onNotificationOpen.toUri(0));

        scheduleIntent(uniqueID, i, delayInMilliseconds);
        return scheduledLocalNotificationId;
    }

    /**
     * A pending intent is identified by its request code plus an intent that matches by
     * Intent.filterEquals, and extras are ignored. Cancelling needs both to match.
     */
    public void scheduleIntent(int uniqueID, Intent i, long delayInMilliseconds) {
        //Get AlarmManager to delay firing local notification
        PendingIntent pi = PendingIntent.getBroadcast(mContext, uniqueID, i, PendingIntent.FLAG_UPDATE_CURRENT);

        //Schedule the localNotification to fire
        final long delay = SystemClock.elapsedRealtime() + delayInMilliseconds;
        AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        // ELAPSED_REALTIME_WAKEUP counts from boot, including sleep, and wakes the device. Wall
        // clock changes do not shift it, and it does not survive a reboot.
        mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, delay, pi);
        //Record the intent in the settings for future reference.
        mSettings.addScheduledLocalNotificationId(i);
    }

    //Cancels an existing scheduled notification to be rescheduled for a new time
    void rescheduleLocalNotification(String scheduledLocalNotificationId, Intent localNotification, long delay) {
        // Restore must run before cancel, because cancel deletes the record that restore reads.
        // Cancel must run before scheduleIntent, which adds the record back. Only JSONException is
        // caught, so a non-numeric id throws NumberFormatException out of this method.
        try {
            //First restore the original data of the
            //localNotification intent
            restoreLocalNotification(scheduledLocalNotificationId, localNotification);
            //Then cancel and reschedule the notification.
            cancelScheduledLocalNotification(scheduledLocalNotificationId, localNotification);
            //Schedule intent for later delivery.
            scheduleIntent(Integer.parseInt(scheduledLocalNotificationId), localNotification, delay);
            Log.v(TAG, "Rescheduled notification id:" + scheduledLocalNotificationId + "to notify in " + delay + " milliseconds.");
        } catch (JSONException ex) {
            Log.w(TAG, "There was an error restoring the scheduled local notification for reschedule:" + ex.toString());
        }
    }
    //Restores the intent data from the settings

    void restoreLocalNotification(String scheduledLocalNotificationId, Intent localNotification) throws JSONException {
        //Get notification data from the settings
        JSONObject restoredScheduledLocalNotification = mSettings.getScheduledNotification(scheduledLocalNotificationId);
        //Set the stored data into the intent

        for (Iterator<?> keys = restoredScheduledLocalNotification.keys(); keys.hasNext();) {
            String key = (String) keys.next();
            // Every stored value is cast to String, and any other type throws ClassCastException.
            // Restored values overwrite extras with the same names.
            localNotification.putExtra(key, (String) restoredScheduledLocalNotification.get(key));
        }

    }

    public void cancelScheduledLocalNotification(String localNotificationId, Intent localNotification) {
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // A non-numeric id throws here, before any alarm is cancelled or any record is removed.
        int requestCode = Integer.parseInt(localNotificationId);

        // If no pending intent matches, FLAG_UPDATE_CURRENT creates a new one, and cancelling it
        // leaves all alarms untouched.
        PendingIntent pendingLocalNotification = PendingIntent.getBroadcast(mContext, requestCode, localNotification, PendingIntent.FLAG_UPDATE_CURRENT);


        try {
            // Cancel alarms
            alarmManager.cancel(pendingLocalNotification);
        } catch (Exception e) {
            // The settings record is removed even when the cancel throws.
            Log.i(TAG, "Local notification was not canceled. " + e.toString());
        }

        //Remove the notification from the settings.
        mSettings.removeScheduledLocalNotification(localNotificationId);
    }

    /**
     * One intent is used to match every id, so it must have the same component or action as the
     * scheduled ones. The final clear drops any records that are left.
     */
    void clearAllScheduledLocalNotifications(Intent localNotification) {
        //Cancels all scheduled notification.
        JSONObject localNotifications = mSettings.getScheduledLocalNotifications();

        for (Iterator<?> keys = localNotifications.keys(); keys.hasNext();) {
            String localNotificationId = (String) keys.next();
            this.cancelScheduledLocalNotification(localNotificationId, localNotification);
        }

        mSettings.clearAllScheduledLocalNotifications();
    }

    /**
     * This path delivers to a dynamically registered receiver instead of OLLocalNotification and
     * records nothing in the settings.
     */
    public void scheduleLocalNotification(String notification, String campaign, long delayInMilliseconds,
            String metadata, final Intent intent, final Context context, final int smallIconId) {

        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;

        try {
            ai = pm.getApplicationInfo(context.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
        }
        // The title falls back to "(unknown)" when the package lookup fails.
        final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");

        // Each call makes and registers its own receiver.
        final AlarmManagerHandler alarmReceiver = new AlarmManagerHandler() {
            @Override
            public void onReceive(Context c, Intent i) {

                // Each notification gets its own time-based id here, unlike the fixed 0 used in
                // OLLocalNotification.
                int uniqueID = (int) (new Date().getTime());
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setContentTitle(applicationName).setContentText(i.getStringExtra("pushText")).setSmallIcon(smallIconId);

                mBuilder.setAutoCancel(true);
                int defaults = Notification.DEFAULT_LIGHTS; //Defaults are Vibrate, Sound and Lights
                defaults |= Notification.DEFAULT_SOUND;
                defaults |= Notification.DEFAULT_VIBRATE;
                mBuilder.setDefaults(defaults);
                //These are the data attributes that will get put into the caller
                //activity intent's extra data.
                Intent resultIntent = intent;
                // Metadata comes from the captured parameter, not from the broadcast. It is
                // applied after "p" and may overwrite it.
                resultIntent.putExtra("p", i.getStringExtra("phash"));

                //Add metadata to result intent
                if (metadata != null) {
                    if (!metadata.equals("")) {
                        JSONObject mdata = null;
                        try {
                            mdata = new JSONObject(metadata);
                        } catch (JSONException ex) {
                            Logger.getLogger(OlAndroidLibrary.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        if (mdata != null) {
                            Iterator<String> iter = mdata.keys();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                try {
                                    String value = mdata.getString(key);
                                    resultIntent.putExtra(key, value);
                                } catch (JSONException ex) {
                                    // Skip values that cannot be read as strings
                                }
                            }
                        }
                    }
                }

                PendingIntent resultPendingIntent = PendingIntent.getActivity(context, uniqueID, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(resultPendingIntent);
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                mNotificationManager.notify(uniqueID, mBuilder.build());
                // Unregisters itself, so one registration shows at most one notification.
                context.unregisterReceiver(this);

            }
        };

        OLAndroidAsyncResponseHandler handler = new OLAndroidAsyncResponseHandler() {
            @Override
            public void onSuccess(OLSplitTestReturnObject response) {
                //Marshall the data to be sent to the OLAndroidLibrary.
                String phash = response.getPhash();
                String pushText = response.getPushText();

                int uniqueID = (int) (new Date().getTime());
                AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // Each alarm has its own action, so only this call's receiver gets it.
                String action = "com.pribelix.android.alarm." + uniqueID;
                Intent i = new Intent(action);
                i.putExtra("pushText", pushText);
                i.putExtra("phash", phash);
                // The receiver and the alarm are set up only on success. If the split test never
                // succeeds, neither exists.
                context.registerReceiver(alarmReceiver, new IntentFilter(action));
                //Get AlarmManager to delay firing local notification

                PendingIntent pi = PendingIntent.getBroadcast(context, uniqueID, i, PendingIntent.FLAG_UPDATE_CURRENT);

                //Schedule the localNotification to fire
                final long delay = SystemClock.elapsedRealtime() + delayInMilliseconds;
                mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, delay, pi);
            }
        };

        OlAndroidLibrary.getInstance().splitTestNotification(notification, campaign, handler);
    }
}
