/*
 * Checks local notifications end to end on Robolectric shadows. Scheduling posts a split test and
 * sets an alarm. Firing the alarm shows a notification whose tap intent carries the pHash as "p"
 * and the metadata's keys as extras. After a notification is fired, rescheduled, cancelled or
 * cleared, the stored list and the alarms must still agree. The dynamic-receiver variant must
 * unregister each receiver after it fires.
 */
package com.pribelix.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.pribelix.android.PluginSandbox;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import stubs.MainLoop;

public class NotificationTest extends PluginSandbox {

    /**
     * A platform drawable, so the tests need no resources of their own.
     */
    static final int ICON = android.R.drawable.star_on;

    Intent opens;
    OLSettings settings;
    OLLocalNotificationManager manager;
    AlarmManager alarms;
    NotificationManager notifications;

    @Before
    public void startGame() {
        opens = new Intent(game, Activity.class);
        settings = OLSettings.getInstance(game);
        settings.setAppKey(APP_KEY);
        // The manager comes from the library, so it shares the settings that the tests inspect.
        manager = OlAndroidLibrary.getInstance().getLocalNotificationManager(game);
        alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Alarms are rescheduled and cleared by matching this receiver intent.
     */
    Intent receiver() {
        return new Intent(game, OLLocalNotification.class);
    }

    /** Fires the next alarm; returns the newest notification, whose tap opens its contentIntent. */
    Notification fire() throws Exception {
        // getNextScheduledAlarm removes the alarm from the shadow's list, unlike
        // peekNextScheduledAlarm. Sending its PendingIntent and idling the looper runs the code
        // that shows the notification.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        return shown.get(shown.size() - 1);
    }

    static Intent opened(Notification notification) {
        // The saved intent is the one the notification opens when tapped.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void aSplitTestedNotificationIsShownAndOpensTheGame() throws Exception {
        String[] id = new String[1];
        OlAndroidLibrary.getInstance().scheduleLocalNotification("Your troops are ready", "comeback", 60000, "{\"level\":\"3\"}", opens, ICON,
                new OlScheduleLocalNotificationCompletionHandler() {
                    @Override
                    public void onCompletion(String notificationId) {
                        id[0] = notificationId;
                    }
                }, game);
        // Scheduling waits for the split-test reply, so the id arrives asynchronously.
        assertTrue(MainLoop.until(() -> id[0] != null));
        assertEquals("comeback", posts("/splittest").get(0).body.getString("campaign"));
        String phash = settings.getScheduledNotification(id[0]).getString(OLLocalNotification.PHASH);
        // The alarm uses elapsed realtime and fires 60000 ms after scheduling; the exact match
        // needs the test clock to stand still in between.
        assertEquals(SystemClock.elapsedRealtime() + 60000, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);

        Notification notification = fire();
        assertEquals("Super Battle Tactics", shadowOf(notification).getContentTitle());
        assertEquals("Your troops are ready", shadowOf(notification).getContentText());
        assertEquals(Activity.class.getName(), opened(notification).getComponent().getClassName());
        assertEquals(phash, opened(notification).getStringExtra("p"));
        // The metadata {"level":"3"} becomes the string extra level = "3", next to p.
        assertEquals("3", opened(notification).getStringExtra("level"));
        // Firing removes the notification from the stored scheduled list.
        assertFalse(settings.getScheduledLocalNotifications().has(id[0]));
    }

    @Test
    public void malformedMetadataIsLoggedAndTheNotificationStillShows() throws Exception {
        // This overload takes the pHash, text, icon id as a string, delay, metadata and intent,
        // and returns the id at once.
        manager.scheduleLocalNotification("ph-1", "Attack!", Integer.toString(ICON), 1000, "{level", opens);
        Notification notification = fire();
        assertEquals("Attack!", shadowOf(notification).getContentText());
        // The unparsable metadata "{level" adds no extras, leaving only p.
        assertEquals(Set.of("p"), opened(notification).getExtras().keySet());
        assertEquals("ph-1", opened(notification).getStringExtra("p"));
    }

    @Test
    public void notificationsAreRescheduledCancelledAndCleared() throws Exception {
        String first = manager.scheduleLocalNotification("ph-1", "First", Integer.toString(ICON), 1000, "{\"level\":\"3\"}", opens);
        // The 2 ms sleep keeps the two schedules in different milliseconds.
        Thread.sleep(2);
        String second = manager.scheduleLocalNotification("ph-2", "Second", Integer.toString(ICON), 5000, null, opens);
        // Rescheduling first to 9000 ms and cancelling second leaves one alarm at now + 9000 and
        // only first's id in the stored list.
        OlAndroidLibrary.getInstance().rescheduleLocalNotification(first, receiver(), 9000, game);
        manager.cancelScheduledLocalNotification(second, receiver());
        List<ScheduledAlarm> left = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, left.size());
        assertEquals(SystemClock.elapsedRealtime() + 9000, left.get(0).triggerAtTime);
        assertEquals("[\"" + first + "\"]", settings.getScheduledLocalNotifications().names().toString());

        Notification notification = fire();
        assertEquals("First", shadowOf(notification).getContentText());
        assertEquals("ph-1", opened(notification).getStringExtra("p"));
        assertEquals("3", opened(notification).getStringExtra("level"));

        manager.scheduleLocalNotification("ph-3", "Third", Integer.toString(ICON), 1000, null, opens);
        Thread.sleep(2);
        manager.scheduleLocalNotification("ph-4", "Fourth", Integer.toString(ICON), 1000, null, opens);
        // Clearing removes both the alarms and every stored entry.
        OlAndroidLibrary.getInstance().clearAllScheduledLocalNotifications(receiver(), game);
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(0, settings.getScheduledLocalNotifications().length());
    }

    @Test
    public void theDynamicReceiverVariantShowsEachOnceAndOpensTheIntent() throws Exception {
        // The Context-taking overload schedules asynchronously, so the test waits for the alarm to
        // appear.
        manager.scheduleLocalNotification("Come back", "dynamic", 1000, "{\"gift\":\"gold\"}", opens, game, ICON);
        assertTrue(MainLoop.until(() -> shadowOf(alarms).peekNextScheduledAlarm() != null));
        Thread.sleep(2);
        manager.scheduleLocalNotification("Gold is waiting", "dynamic", 5000, null, new Intent(game, Activity.class), game, ICON);
        assertTrue(MainLoop.until(() -> shadowOf(alarms).getScheduledAlarms().size() == 2));
        Notification notification = fire();
        // Only the first notification is shown, and its pHash, taken from the split test, is 16
        // characters long.
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("Come back", shadowOf(notification).getContentText());
        assertEquals(Activity.class.getName(), opened(notification).getComponent().getClassName());
        assertEquals("gold", opened(notification).getStringExtra("gift"));
        assertEquals(16, opened(notification).getStringExtra("p").length());
        fire();
        assertEquals(Set.of("Come back", "Gold is waiting"), shadowOf(notifications).getAllNotifications().stream()
                .map(shown -> shadowOf(shown).getContentText().toString()).collect(Collectors.toSet()));
        // After both have fired, no AlarmManagerHandler remains registered, so each receiver is
        // removed once it has fired.
        assertTrue(shadowOf(game.getApplication()).getRegisteredReceivers().stream().noneMatch(r -> r.broadcastReceiver instanceof AlarmManagerHandler));
    }
}
