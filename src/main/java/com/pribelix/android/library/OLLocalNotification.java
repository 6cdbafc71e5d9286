package com.pribelix.android.library;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receiver for the alarms set by OLLocalNotificationManager.scheduleIntent. It reads the extras
 * written there under the key constants below.
 */
public class OLLocalNotification
        extends BroadcastReceiver {
    static final String TAG = "OLAL-Lib";
    //REQUIRED VARIABLES
    public static String PUSH_TEXT = "ol_text";
    public static String SMALL_ICON_ID = "SMALL_ICON_ID";
    public static String PHASH = "ol_p";
    public static String METADATA = "METADATA";
    /**
     * Holds the string form of the alarm request code. It is also the key for removing the
     * settings record once the notification is shown.
     */
    public static String NOTIFICATION_ID = "NOTIFICATION_ID";
    /**
     * The intent to open when the notification is tapped, in its Intent.toUri(0) form.
     */
    public static String OPEN_INTENT = "OPEN_INTENT";

    Context mContext;
    //Saved user settings
    OLSettings mSettings;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(TAG, ": Local notification fired:" + dumpIntent(intent));
        // Both fields are set on every broadcast before launchNotification reads them.
        mContext = context;
        mSettings = OLSettings.getInstance(context);
        launchNotification(intent);
    }
    //Converts an intent to a readable string for logging
    public static String dumpIntent(Intent i) {
        // Gives an empty description when the intent has no extras.
        String intentDescription = "";
        Bundle bundle = i.getExtras();
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            Iterator<String> it = keys.iterator();
            while (it.hasNext()) {
                String key = it.next();
                intentDescription += "[" + key + "=" + bundle.get(key) + "]";
            }
        }

        return intentDescription;
    }
    //Processes the data provided from the local notification and displays it to the user
    void launchNotification(Intent intent) {
        // SMALL_ICON_ID must be a decimal resource id string. If it is missing or not a number,
        // Integer.parseInt throws NumberFormatException and nothing is shown.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext).setContentTitle(mSettings.getAppName()).setContentText(intent.getStringExtra(PUSH_TEXT)).setSmallIcon(Integer.parseInt(intent.getStringExtra(SMALL_ICON_ID)));

        mBuilder.setAutoCancel(true);
        int defaults = Notification.DEFAULT_LIGHTS; //Defaults are Vibrate, Sound and Lights
        defaults |= Notification.DEFAULT_SOUND;
        defaults |= Notification.DEFAULT_VIBRATE;
        mBuilder.setDefaults(defaults);
        //These are the data attributes that will get put into the caller
        //activity intent's extra data.
        Intent resultIntent;
        try {
            resultIntent = Intent.parseUri(intent.getStringExtra(OPEN_INTENT), 0);
        } catch (URISyntaxException ex) {
            Logger.getLogger(OlAndroidLibrary.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        // "p" is written before the metadata, so a metadata key "p" overwrites it.
        resultIntent.putExtra("p", intent.getStringExtra(PHASH));

        //Add metadata to result intent
        String metadata = intent.getStringExtra(METADATA);
        if (metadata != null) {
            if (!metadata.equals("")) {
                JSONObject mdata = null;
                try {
                    mdata = new JSONObject(metadata);
                } catch (JSONException ex) {
                    // Malformed metadata is only logged, and the notification is still shown
                    // without those extras.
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


        // With request code 0 and FLAG_UPDATE_CURRENT, each new notification updates the extras of
        // the pending intent shared with the previous one.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        //ID of 0 replaces old notification
        mNotificationManager.notify(0, mBuilder.build());
        // The record is removed only after notify returns, so an exception above leaves it in the
        // settings.
        String notificationId = intent.getStringExtra(NOTIFICATION_ID);
        mSettings.removeScheduledLocalNotification(notificationId);
    }
}
