/*
 * The start: the game's part, as Unity's scripts do it, on Robolectric's Android. It starts the
 * content-service stand-in, makes a game activity, calls the plug-in's public calls in the order
 * a game does, and prints what comes back and what the service received.
 */
package com.ralnevan.ww.a1933.Super_Battle_Tactics_Android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;

import com.pribelix.android.geo.OLCommonLocation;
import com.pribelix.android.library.OLLocalNotification;
import com.pribelix.android.library.OLSettings;
import com.pribelix.android.library.OlInterstitial;
import com.pribelix.android.library.OlScheduleLocalNotificationCompletionHandler;
import com.pribelix.android.library.OlAndroidLibrary;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.ContentService;
import stubs.MainLoop;

@RunWith(RobolectricTestRunner.class)
public class GameExample {

    /**
     * The one app key the game registers with; the other keys below serve only to show a refused
     * resume and an error reply.
     */
    static final String APP_KEY = "sbt-app-key";

    ContentService service;
    /**
     * How many of the service's received requests printPosts has printed; each call starts
     * printing at this index and then moves it to the list's size.
     */
    int printed;

    @Test
    public void play() throws Exception {
        // Started before any library call, so every request made below can be counted in
        // received().
        service = ContentService.start();
        System.out.println("content service stand-in at " + System.getProperty("pribelix.url_base"));
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        OlAndroidLibrary library = OlAndroidLibrary.getInstance();
        OLSettings settings = OLSettings.getInstance(game);

        System.out.println("== the game resumes, a session starts");
        library.registerResume(APP_KEY, game);
        // registerResume replies asynchronously; the loop waits until the reply has filled the
        // portfolio tracking id before the settings are printed.
        MainLoop.until(() -> settings.getPortfolioTrackingId().length() > 0);
        printPosts(2);
        System.out.println("settings from the reply: portfolio app key " + settings.getPortfolioAppKey()
                + ", portfolio tracking id " + settings.getPortfolioTrackingId());
        System.out.println("== an app event, then the game pauses and the session ends");
        library.registerAppEvent(APP_KEY, "LevelComplete", "level=3", game, null);
        library.registerPause(APP_KEY, game);
        // Advances the main looper's clock by two seconds, running work delayed that long after
        // the pause, before the posts are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        printPosts(2);
        System.out.println("session count once the first session has ended: " + settings.getSessionCount());
        System.out.println("== an empty app key is refused");
        library.registerResume("", game);
        // With 0, printPosts waits for nothing and reports whether the refused resume sent any
        // request at all.
        printPosts(0);

        System.out.println("== interstitials for two placements with content and one without");
        OlInterstitial interstitial = new OlInterstitial();
        // Keeps the first intent started in the loop; if the first placement starts nothing, a
        // later placement's intent is kept instead, and it opens the second screen below.
        Intent placementOne = null;
        for (String placement : new String[] {OlInterstitial.PLACEMENT_1, OlInterstitial.PLACEMENT_STORE_LAUNCH, OlInterstitial.PLACEMENT_FEEDBACK}) {
            interstitial.usePlacement("player-7", placement, APP_KEY, new Intent(game, OLInterstitialActivity.class), game);
            // Waits for this placement's reply, either an activity start or a log line about an
            // empty or failed reply; printPosts(1) then takes its one request.
            Intent started = awaitStarted(game);
            printPosts(1);
            placementOne = placementOne == null ? started : placementOne;
        }
        System.out.println("== an error status from the service");
        // The same placement with a key the service does not know, to reach the error branch;
        // awaitStarted may return null here.
        interstitial.usePlacement("player-7", OlInterstitial.PLACEMENT_1, "unregistered-key", new Intent(game, OLInterstitialActivity.class), game);
        awaitStarted(game);
        printPosts(1);

        System.out.println("== the app-open interstitial on the next session");
        interstitial.registerForAppOpen(new Intent(game, OLInterstitialActivity.class), APP_KEY, game);
        // The app-open interstitial registered just above is served on this resume, which brings
        // three posts.
        library.registerResume(APP_KEY, game);
        Intent appOpen = awaitStarted(game);
        printPosts(3);

        System.out.println("== Android starts the screen; a link with placeholders closes it");
        library.registerPause(APP_KEY, game);
        // Robolectric builds the screen from the app-open intent; the loop waits until its web
        // view fragment has the advertising id.
        OLInterstitialActivity shown = Robolectric.buildActivity(OLInterstitialActivity.class, appOpen).setup().get();
        MainLoop.until(() -> shown.mWebViewFragment.mIDFA != null);
        System.out.println("  close control visible: " + (shown.findViewById(R.id.dismissInterstitialImage).getVisibility() == View.VISIBLE));
        WebView page = shown.mWebViewFragment.mWebView;
        // The link carries placeholders both percent-encoded (%7B...%7D) and raw ({portfolio_id});
        // the last loaded URL printed next shows what was put in place of each.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://offers.example/daily?user=%7Btracking_id%7D&p=%7Bphash%7D&ad={portfolio_id}");
        System.out.println("  loaded " + shadowOf(page).getLastLoadedUrl() + ", screen closing: " + shown.isFinishing());
        printPosts(1);
        System.out.println("== the Placement 1 screen, and Close");
        OLInterstitialActivity second = Robolectric.buildActivity(OLInterstitialActivity.class, placementOne).setup().get();
        // Clicks the close control directly; the lines after print whether the screen finishes and
        // the one request it sends.
        second.findViewById(R.id.dismissInterstitialImage).performClick();
        System.out.println("  screen closing: " + second.isFinishing());
        printPosts(1);

        System.out.println("== two local notifications through the split test");
        String[] ids = new String[2];
        // Each row is passed as the first, second and fourth arguments below; the second row has
        // no JSON payload.
        String[][] notifications = {{"Your troops are ready", "comeback", "{\"reward\":\"gold\"}"}, {"The enemy is at the gates", "defend", null}};
        for (int n = 0; n < 2; n++) {
            // A final copy of n that the completion handler and the wait lambda can capture.
            int index = n;
            // Delays of 60000 * (n + 1) ms give 60000 ms for the first notification and 120000 ms
            // for the second.
            library.scheduleLocalNotification(notifications[n][0], notifications[n][1], 60000 * (n + 1), notifications[n][2],
                    new Intent(game, Activity.class), android.R.drawable.star_on, new OlScheduleLocalNotificationCompletionHandler() {
                        @Override
                        public void onCompletion(String notificationId) {
                            ids[index] = notificationId;
                        }
                    }, game);
            // The completion handler sets ids[index], so this wait ends only once this
            // notification's id is known.
            MainLoop.until(() -> ids[index] != null);
            // Moves the real clock on at least two milliseconds before the next schedule.
            Thread.sleep(2);
        }
        printPosts(2);
        System.out.println("  scheduled " + settings.getScheduledLocalNotifications().names());
        AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        fireAndPrint(game, alarms);
        System.out.println("  scheduled after showing " + settings.getScheduledLocalNotifications().names());

        System.out.println("== reschedule one, cancel it, then the dynamic-receiver variant");
        // Moves the second notification to 30000 ms from now; the line after prints the remaining
        // time, 30000 if the clock has not moved since.
        library.rescheduleLocalNotification(ids[1], new Intent(game, OLLocalNotification.class), 30000, game);
        System.out.println("  alarm moved to now + " + (shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime()) + " ms");
        library.getLocalNotificationManager(game).cancelScheduledLocalNotification(ids[1], new Intent(game, OLLocalNotification.class));
        System.out.println("  after cancel: alarms " + shadowOf(alarms).getScheduledAlarms().size() + ", scheduled " + settings.getScheduledLocalNotifications());
        // The manager's own call takes the delay before the payload and the icon after the context
        // and has no completion handler, so the wait below watches for the alarm instead.
        library.getLocalNotificationManager(game).scheduleLocalNotification("Daily gift waiting", "gift", 1000, "{\"gift\":\"gems\"}",
                new Intent(game, Activity.class), game, android.R.drawable.star_on);
        MainLoop.until(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        printPosts(1);
        fireAndPrint(game, alarms);

        System.out.println("== the advertising id to Unity, fetched, then known");
        // The first request names a Unity object and method; the wait after it ends when one
        // message has been logged under the Unity tag.
        OLIDFA.fetchAAID(game, "GameManager", "OnAdvertisingId");
        MainLoop.until(() -> ShadowLog.getLogsForTag("Unity").size() == 1);
        // These two calls come after the first message, so they run once the id has been fetched.
        OLIDFA.fetchAAID(game, "Hud", "OnAdvertisingId");
        OLIDFA.fetchIDFA(game);
        // Prints every message logged under the Unity tag by the three calls.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("  Unity got " + item.msg);
        }
        System.out.println("  OLIDFA.IDFA() = " + OLIDFA.IDFA());

        System.out.println("== location and geofences");
        OLCommonLocation location = new OLCommonLocation(game);
        // start stores that location updates are registered, then calls startPolling on this
        // location object.
        location.mGeoFenceLib.start(location);
        System.out.println("  a first fix");
        feedFix(game, 51.52, -0.09);
        // OL_Geofences exists once a geofeed reply has been stored by storeGeofences, so this
        // waits for the first reply.
        MainLoop.until(() -> game.getSharedPreferences("OL_Location_Prefs", 0).contains("OL_Geofences"));
        printPosts(2);
        System.out.println("  stored geofences " + game.getSharedPreferences("OL_Location_Prefs", 0).getString("OL_Geofences", null));
        System.out.println("  the poll alarm fires; a fix inside harbour-fort");
        // Sending the alarm's PendingIntent runs the next poll as the alarm would; feedFix then
        // gives that poll a fix inside harbour-fort.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        feedFix(game, 51.5056, -0.0755);
        printPosts(1);
        System.out.println("  the poll alarm fires; the same fix again");
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        feedFix(game, 51.5056, -0.0755);
        // The same fix again must bring no post; printPosts(0) reports whether anything arrived.
        printPosts(0);
        System.out.println("  the 30 s wait has passed; the poll alarm fires; a fix far away");
        // Puts the last geofence request attempt 31000 ms in the past, one second beyond the 30 s
        // of timeToWaitForServerToPopulateGeofenceDataSeconds.
        game.getSharedPreferences("OL_Location_Prefs", 0).edit().putLong("OL_Geofence_Request_Attempt_Time", Calendar.getInstance().getTimeInMillis() - 31000).apply();
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        feedFix(game, 48.8584, 2.2945);
        // Waits until the stored list, replaced by the reply for the far fix, names river-camp.
        MainLoop.until(() -> game.getSharedPreferences("OL_Location_Prefs", 0).getString("OL_Geofences", "").contains("river-camp"));
        printPosts(2);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(OLCommonLocation.class.getName())) {
            // Only the transition lines of the location class's log are printed.
            if (item.msg.startsWith("Set New transition")) {
                System.out.println("  " + item.msg);
            }
        }
    }

    /** Robolectric's location manager gives the fix to the listener of the last poll. */
    static void feedFix(Activity game, double latitude, double longitude) {
        // Runs queued main-looper work first, so the listener requested by the last poll is
        // registered before the fix is sent.
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) game.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Runs the listener on the main looper, which stops its updates and passes the fix on.
        shadowOf(Looper.getMainLooper()).idle();
        AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        // The next poll alarm's interval in ms, shown in whole seconds: 60000 ms prints 60.
        System.out.println("  next poll in " + shadowOf(alarms).peekNextScheduledAlarm().interval / 1000 + " s");
    }

    /** Fires the next alarm, prints the notification shown and the intent that its tap opens. */
    static void fireAndPrint(Activity game, AlarmManager alarms) throws Exception {
        NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears earlier notifications, so get(0) below is the one this alarm shows.
        notifications.cancelAll();
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        // Lets the alarm's receiver run and post its notification.
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        System.out.println("  notification \"" + shadowOf(notification).getContentTitle() + "\": " + shadowOf(notification).getContentText());
        // The intent saved in the notification's content PendingIntent is the one a tap would
        // start.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        System.out.println("  a tap opens " + opened.getComponent().getClassName() + " with " + opened.getExtras());
    }

    /** Waits until the interstitial's reply has been handled; prints and returns the started intent. */
    static Intent awaitStarted(Activity game) {
        // Logs before this point are skipped, so a failure logged for an earlier placement cannot
        // end this wait.
        int logs = ShadowLog.getLogs().size();
        Intent[] started = new Intent[1];
        // Ends when an activity start is recorded, kept in started[0] by the assignment, or when a
        // new log line tells of an empty response or a failed retrieval.
        MainLoop.until(() -> (started[0] = shadowOf(game).getNextStartedActivity()) != null
                || ShadowLog.getLogs().subList(logs, ShadowLog.getLogs().size()).stream()
                        .anyMatch(item -> item.msg.contains("empty response") || item.msg.contains("Failed to retrieve")));
        if (started[0] == null) {
            System.out.println("  nothing started");
        } else {
            Bundle extras = started[0].getExtras();
            for (String key : extras.keySet()) {
                String value = String.valueOf(extras.get(key));
                // Long extras are cut to 100 characters plus "..."; a 250-character value prints
                // its first 100.
                System.out.println("  started intent extra " + key + " = " + (value.length() > 100 ? value.substring(0, 100) + "..." : value));
            }
        }
        // Null when the wait ended on a log line, as for the error status.
        return started[0];
    }

    /** Waits for n more posts at the service and prints every new one. */
    void printPosts(int n) {
        // Example: with 3 printed and n = 2 the wait ends at 5 received; if 6 have arrived by
        // then, all three new ones are printed and printed becomes 6.
        int expected = printed + n;
        MainLoop.until(() -> service.received().size() >= expected);
        List<ContentService.Request> received = service.received();
        for (ContentService.Request request : received.subList(printed, received.size())) {
            System.out.println("  service got " + request);
        }
        // Only when no request at all has arrived since the last call, which n = 0 allows.
        if (received.size() == printed) {
            System.out.println("  service got nothing");
        }
        printed = received.size();
    }
}
