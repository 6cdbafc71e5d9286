package com.pribelix.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pribelix.android.PluginSandbox;
import com.pribelix.android.json.ConstructJson;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import stubs.MainLoop;

public class SessionTest extends PluginSandbox {

    OlAndroidLibrary library;

    @Before
    public void attach() {
        library = OlAndroidLibrary.getInstance();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }


    @Test
    public void aSessionIsPostedAndItsReplySetsThePortfolioIds() throws Exception {
        library.registerResume(APP_KEY, game);
        OLSettings settings = OLSettings.getInstance(game);
        assertEquals(APP_KEY, settings.getAppKey());
        JSONObject start = awaitPosts("/session/start", 1).get(0).body;
        assertEquals(settings.getSessionId(), start.getString("sessionid"));
        assertEquals(1, settings.getSessionCount());

        assertTrue(MainLoop.until(() -> settings.getPortfolioTrackingId().length() > 0));
        assertEquals("sbt-portfolio", settings.getPortfolioAppKey());
        JSONObject changed = awaitPosts("/portfolio", 1).get(0).body;
        assertEquals(settings.getPortfolioTrackingId(), changed.getString("portfoliotrackingid"));

        library.registerAppEvent(APP_KEY, "Level", "3", game, null);
        assertEquals("3", awaitPosts("/event", 1).get(0).body.getString("data"));

        library.registerPause(APP_KEY, game);
        idle(OlAndroidLibrary.SESSION_END_DELAY_MILLIS);
        JSONObject end = awaitPosts("/session/end", 1).get(0).body;
        assertEquals(start.getString("sessionid"), end.getString("sessionid"));
        assertNotEquals(start.getString("sessionid"), settings.getSessionId());
        assertEquals(2, settings.getSessionCount());
    }

    @Test
    public void aResumeSoonAfterAPauseKeepsTheSession() {
        library.registerResume(APP_KEY, game);
        library.registerPause(APP_KEY, game);
        idle(OlAndroidLibrary.SESSION_END_DELAY_MILLIS / 2);
        library.registerResume(APP_KEY, game);
        idle(2 * OlAndroidLibrary.SESSION_END_DELAY_MILLIS);
        assertEquals(1, posted("/session/start"));
        assertEquals(0, posted("/session/end"));
    }

    @Test
    public void constructJsonCarriesTheSettings() throws Exception {
        OLSettings settings = OLSettings.getInstance(game);
        settings.setAppKey(APP_KEY);
        settings.mPreferences.edit().putString("OL_Tracking_ID", "player-2").putString("OL_Prev_Tracking_ID", "player-1").apply();
        library.pHash = "ph-1";
        settings.setPortfolioAppKey("pf-key");
        settings.mPreferences.edit().putString(OLSettings.PORTFOLIO_TRACKING_ID_KEY, "pf-new").apply();
        settings.setPrevPortfolioTrackingId("pf-old");

        JSONObject body = new ConstructJson(settings).constructGetInterstitialBodyContent();
        assertEquals(APP_KEY, body.getString("appkey"));
        assertEquals("player-2", body.getString("trackingid"));
        assertEquals("player-1", body.getString("prevtrackingid"));
        assertEquals(settings.getSessionId(), body.getString("sessionid"));
        assertEquals("Android", body.getString("platform"));
        assertEquals(settings.getAppVersion(), body.getString("appversion"));
        assertEquals("ph-1", body.getString("phash"));
        assertEquals("pf-new", body.getString("portfoliotrackingid"));
        assertEquals("pf-old", body.getString("prevportfoliotrackingid"));
        assertEquals("pf-key", body.getString("portfolioappkey"));
    }

    @Test
    public void aReplyWithoutPortfolioIdsSetsNone() {
        library.registerResume("solo-app-key", game);
        assertTrue(logged("Post Call Response: 200"));
        assertNull(OLSettings.getInstance(game).getPortfolioAppKey());
        assertEquals("", OLSettings.getInstance(game).getPortfolioTrackingId());
    }

    @Test
    public void aFailedPostIsOnlyLogged() {
        library.registerResume("unknown-app-key", game);
        assertTrue(logged("Post Call Error"));
        assertNull(OLSettings.getInstance(game).getPortfolioAppKey());
    }

    @Test
    public void anEmptyAppKeyIsRefusedAndNothingIsPosted() {
        library.registerResume("", game);
        library.registerAppEvent("", "Level", "3", game, null);
        library.registerPause("", game);
        idle(2 * OlAndroidLibrary.SESSION_END_DELAY_MILLIS);
        assertEquals("", OLSettings.getInstance(game).getAppKey());
        assertFalse(library.mIsSessionActive);
        assertEquals(0, posted(""));
    }

    @Test
    public void aGameOpenedFromANotificationTakesItsPhash() throws Exception {
        game.getIntent().putExtra("p", "push-phash");
        library.registerResume(APP_KEY, game);
        assertEquals("push-phash", library.pHash);
        assertTrue(OLSettings.getInstance(game).mIsPushMessageOpened);
        assertEquals("push-phash", awaitPosts("/session/start", 1).get(0).body.getString("phash"));

        library.registerPause(APP_KEY, game);
        idle(OlAndroidLibrary.SESSION_END_DELAY_MILLIS);
        assertEquals("push-phash", awaitPosts("/session/end", 1).get(0).body.getString("phash"));
        library.registerResume(APP_KEY, game);
        assertFalse(awaitPosts("/session/start", 2).get(1).body.has("phash"));
    }
}
