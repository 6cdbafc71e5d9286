/*
 * Exercises OlInterstitial.usePlacement and the app-open interstitial against the ContentService.
 * It checks the started screen's extras, the posted paths and the stored tracking ids, and the
 * once-a-session rule driven by registerResume and registerPause.
 */
package com.pribelix.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.pribelix.android.PluginSandbox;
import com.ralnevan.ww.a1933.Super_Battle_Tactics_Android.OLInterstitialActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.MainLoop;

public class InterstitialTest extends PluginSandbox {

    Intent screen;

    @Before
    public void startGame() {
        screen = new Intent(game, OLInterstitialActivity.class);
    }

    Intent awaitStarted() {
        // A one-slot array lets the lambda keep the intent it consumed while polling.
        Intent[] started = new Intent[1];
        MainLoop.until(() -> (started[0] = shadowOf(game).getNextStartedActivity()) != null);
        return started[0];
    }


    @Test
    public void aPlacementPreloadsItsPageAndStartsTheScreen() {
        new OlInterstitial().usePlacement("player-7", OlInterstitial.PLACEMENT_1, APP_KEY, screen, game);
        Intent started = awaitStarted();
        assertEquals(OLInterstitialActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getStringExtra(OlInterstitial.HTML_CONTENT).contains("Double gold weekend"));
        assertTrue(started.getStringExtra(OlInterstitial.MESSAGE_CONTENT).contains("\"html\""));
        // The pHash extra is expected to be 16 characters long, and the placement name is
        // URL-encoded in the path, as in Placement%201.
        assertEquals(16, started.getStringExtra(OlInterstitial.PHASH).length());
        assertEquals(1, posts("/" + APP_KEY + "/player-7/interstitial/Placement%201").size());

        // Using another user makes player-8 the stored tracking id and moves player-7 to the
        // previous one.
        new OlInterstitial().usePlacement("player-8", OlInterstitial.PLACEMENT_5, APP_KEY, screen, game);
        SharedPreferences preferences = game.getSharedPreferences("OL_Prefs_Keys", 0);
        assertEquals("player-8", preferences.getString("OL_Tracking_ID", null));
        assertEquals("player-7", preferences.getString("OL_Prev_Tracking_ID", null));
    }

    @Test
    public void aPlacementWithoutContentShowsNothing() {
        new OlInterstitial().usePlacement("player-7", OlInterstitial.PLACEMENT_FEEDBACK, APP_KEY, screen, game);
        // The service returns no content for the feedback placement, so only the log line appears.
        assertTrue(logged("returned empty response"));
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void anErrorFromTheServiceReachesOnFailure() {
        new OlInterstitial().usePlacement("player-7", OlInterstitial.PLACEMENT_1, "unknown-app-key", screen, game);
        assertTrue(logged("Failed to retrieve interstitial content"));
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void anEmptyAppKeyIsRefused() {
        new OlInterstitial().usePlacement("player-7", OlInterstitial.PLACEMENT_1, "", screen, game);
        assertTrue(logged("INVALID APP KEY"));
        // posted("") counts every Payload log line, so zero means no request left the library.
        assertEquals(0, posted(""));
    }

    @Test
    public void theAppOpenInterstitialShowsOnceASession() {
        OlAndroidLibrary library = OlAndroidLibrary.getInstance();
        new OlInterstitial().registerForAppOpen(screen, APP_KEY, game);
        library.registerResume(APP_KEY, game);
        assertTrue(awaitStarted().getStringExtra(OlInterstitial.HTML_CONTENT).contains("Welcome back"));

        // The game pauses for the interstitial screen, which resumes and pauses in turn.
        Activity interstitialScreen = Robolectric.buildActivity(Activity.class).setup().get();
        // No looper time passes in this sequence, so each pause's pending session end is cancelled
        // by the next resume. The session continues, with its one App Open post.
        library.registerPause(APP_KEY, game);
        library.registerResume(APP_KEY, interstitialScreen);
        library.registerPause(APP_KEY, interstitialScreen);
        library.registerResume(APP_KEY, game);
        assertEquals(1, posts("/interstitial/App%20Open").size());

        library.registerPause(APP_KEY, game);
        // Idling for exactly the delay lets mSessionEnd run, so the next resume starts a new
        // session and shows the interstitial again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(OlAndroidLibrary.SESSION_END_DELAY_MILLIS));
        library.registerResume(APP_KEY, game);
        assertTrue(awaitStarted().getStringExtra(OlInterstitial.HTML_CONTENT).contains("Welcome back"));
    }

    @Test
    public void theAppOpenInterstitialWaitsWhenTheGameWasOpenedFromANotification() {
        new OlInterstitial().registerForAppOpen(screen, APP_KEY, game);
        // The "p" extra marks the game as opened from a notification.
        game.getIntent().putExtra("p", "push-phash");
        OlAndroidLibrary.getInstance().registerResume(APP_KEY, game);
        // Waiting for session/start ensures registerResume's posts have gone out before the test
        // checks that none was for App Open and that the once-a-session flag was left unset.
        awaitPosts("/session/start", 1);
        assertEquals(0, posts("/interstitial/App%20Open").size());
        assertFalse(OLSettings.getInstance(game).mIsAppOpenInterstitialShown);
    }
}
