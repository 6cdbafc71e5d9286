package com.pribelix.android.library;

import android.content.BroadcastReceiver;

/**
 * Receiver of the alarms that OLLocalNotificationManager registers at run time.
 */
public abstract class AlarmManagerHandler extends BroadcastReceiver {
}
