/*
 * The start: the game's part, as Unity's scripts do it, on Robolectric's Android. It starts the
 * content-service stand-in, makes a game activity, calls the plug-in's public calls in the order
 * a game does, and prints what comes back and what the service received.
 */
package com.ralnevan.ww.a1933.Super_Battle_Tactics_Android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.pribelix.android.library.OLSettings;
import com.pribelix.android.library.OlInterstitial;
import com.pribelix.android.library.OlAndroidLibrary;

import java.time.Duration;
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

    static final String APP_KEY = "sbt-app-key";

    ContentService service;
    int printed;

    @Test
    public void play() throws Exception {
        service = ContentService.start();
        System.out.println("content service stand-in at " + System.getProperty("pribelix.url_base"));
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        OlAndroidLibrary library = OlAndroidLibrary.getInstance();
        OLSettings settings = OLSettings.getInstance(game);

        System.out.println("== J5: the game resumes, a session starts");
        library.registerResume(APP_KEY, game);
        MainLoop.until(() -> settings.getPortfolioTrackingId().length() > 0);
        printPosts(2);
        System.out.println("settings from the reply: portfolio app key " + settings.getPortfolioAppKey()
                + ", portfolio tracking id " + settings.getPortfolioTrackingId());
        System.out.println("== J5: an app event, then the game pauses and the session ends");
        library.registerAppEvent(APP_KEY, "LevelComplete", "level=3", game, null);
        library.registerPause(APP_KEY, game);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        printPosts(2);
        System.out.println("== an empty app key is refused");
        library.registerResume("", game);
        printPosts(0);

        System.out.println("== J1: interstitials for two placements with content and one without");
        OlInterstitial interstitial = new OlInterstitial();
        Intent placementOne = null;
        for (String placement : new String[] {OlInterstitial.PLACEMENT_1, OlInterstitial.PLACEMENT_STORE_LAUNCH, OlInterstitial.PLACEMENT_FEEDBACK}) {
            interstitial.usePlacement("player-7", placement, APP_KEY, new Intent(game, OLInterstitialActivity.class), game);
            Intent started = awaitStarted(game);
            printPosts(1);
            placementOne = placementOne == null ? started : placementOne;
        }
        System.out.println("== an error status from the service");
        interstitial.usePlacement("player-7", OlInterstitial.PLACEMENT_1, "unregistered-key", new Intent(game, OLInterstitialActivity.class), game);
        awaitStarted(game);
        printPosts(1);

        System.out.println("== J2: the app-open interstitial on the next session");
        interstitial.registerForAppOpen(new Intent(game, OLInterstitialActivity.class), APP_KEY, game);
        library.registerResume(APP_KEY, game);
        Intent appOpen = awaitStarted(game);
        printPosts(3);

        System.out.println("== J3, J4: Android starts the screen; a link with placeholders closes it");
        library.registerPause(APP_KEY, game);
        OLInterstitialActivity shown = Robolectric.buildActivity(OLInterstitialActivity.class, appOpen).setup().get();
        MainLoop.until(() -> shown.mWebViewFragment.mIDFA != null);
        System.out.println("  close control visible: " + (shown.findViewById(R.id.dismissInterstitialImage).getVisibility() == View.VISIBLE));
        WebView page = shown.mWebViewFragment.mWebView;
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://offers.example/daily?user=%7Btracking_id%7D&p=%7Bphash%7D&ad={portfolio_id}");
        System.out.println("  loaded " + shadowOf(page).getLastLoadedUrl() + ", screen closing: " + shown.isFinishing());
        printPosts(1);
        System.out.println("== J3: the Placement 1 screen, and Close");
        OLInterstitialActivity second = Robolectric.buildActivity(OLInterstitialActivity.class, placementOne).setup().get();
        second.findViewById(R.id.dismissInterstitialImage).performClick();
        System.out.println("  screen closing: " + second.isFinishing());
        printPosts(1);
    }

    /** Waits until the interstitial's reply has been handled; prints and returns the started intent. */
    static Intent awaitStarted(Activity game) {
        int logs = ShadowLog.getLogs().size();
        Intent[] started = new Intent[1];
        MainLoop.until(() -> (started[0] = shadowOf(game).getNextStartedActivity()) != null
                || ShadowLog.getLogs().subList(logs, ShadowLog.getLogs().size()).stream()
                        .anyMatch(item -> item.msg.contains("empty response") || item.msg.contains("Failed to retrieve")));
        if (started[0] == null) {
            System.out.println("  nothing started");
        } else {
            Bundle extras = started[0].getExtras();
            for (String key : extras.keySet()) {
                String value = String.valueOf(extras.get(key));
                System.out.println("  started intent extra " + key + " = " + (value.length() > 100 ? value.substring(0, 100) + "..." : value));
            }
        }
        return started[0];
    }

    /** Waits for n more posts at the service and prints every new one. */
    void printPosts(int n) {
        int expected = printed + n;
        MainLoop.until(() -> service.received().size() >= expected);
        List<ContentService.Request> received = service.received();
        for (ContentService.Request request : received.subList(printed, received.size())) {
            System.out.println("  service got " + request);
        }
        if (received.size() == printed) {
            System.out.println("  service got nothing");
        }
        printed = received.size();
    }
}
