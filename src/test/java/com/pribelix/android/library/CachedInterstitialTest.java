/*
 * Checks how a batch of interstitial downloads ends. The handlers share one pending count, and
 * each stores what it downloads. The last to finish shows the interstitial for the placement in
 * shown: the fresh download, or, when the batch failed, the one stored last.
 */
package com.pribelix.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.pribelix.android.PluginSandbox;
import com.pribelix.android.interstitial.DatabaseHandler;
import com.pribelix.android.interstitial.Interstitial;
import com.pribelix.android.interstitial.OLInterstitialReturnMessage;
import com.ralnevan.ww.a1933.Super_Battle_Tactics_Android.OLInterstitialActivity;

import java.io.IOException;
import java.lang.reflect.Constructor;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class CachedInterstitialTest extends PluginSandbox {

    /**
     * The target of every batch: Placement 2 for player-7, shown through OLInterstitialActivity.
     */
    OlInterstitialPlacementHandler shown = new OlInterstitialPlacementHandler();

    @Before
    public void startGame() {
        shown.interstitial = new OlInterstitial();
        shown.interstitial.mContext = game;
        shown.placement = "Placement 2";
        shown.userId = "player-7";
        shown.appKey = APP_KEY;
        shown.interstitialIntent = new Intent(game, OLInterstitialActivity.class);
    }

    /**
     * A minimal reply for placement. Its html is URL-encoded inside a JSON string that is itself
     * URL-encoded, and the shown extra is expected to be fully decoded.
     */
    static JSONObject reply(String placement, String html) throws JSONException {
        return new JSONObject().put("campaigntoken", "c1").put("pushtext", "").put("phash", "ph-" + placement)
                .put("messagecontent", Uri.encode(new JSONObject().put("html", Uri.encode(html)).toString()))
                .put("templateid", 1).put("splitid", 1).put("trackingid", "player-7").put("appkey", APP_KEY).put("source_type", "interstitial")
                .put("priority", 1).put("placement", placement).put("userid", "player-7");
    }

    /** The HTTP handler of one download in a batch whose pending count is count[0]. */
    JsonHttpResponseHandler download(int[] count) throws Exception {
        // The nested handler is built by name through setAccessible, so renaming it or its
        // constructor parameter breaks this test only when it runs; count is the batch's shared
        // mutable counter.
        Constructor<?> handler = Class.forName("com.pribelix.android.interstitial.OLAndroidInterstitialLibrary$GetOneResponseHandler")
                .getDeclaredConstructor(OLInterstitialReturnMessage.class);
        handler.setAccessible(true);
        return (JsonHttpResponseHandler) handler.newInstance(new OlInterstitialReturnHandler(shown, count));
    }

    String shownHtml() {
        // getNextStartedActivity consumes the intent, so each call sees only activities started
        // since the last call, and null when none was started.
        Intent started = shadowOf(game).getNextStartedActivity();
        return started == null ? null : started.getStringExtra(OlInterstitial.HTML_CONTENT);
    }

    @Test
    public void aBatchStoresEachDownloadAndShowsThePlacementsOneWhenDone() throws Exception {
        // Two pending downloads: after the first the batch is still open, so nothing is shown.
        int[] count = {2};
        download(count).onSuccess(reply("Placement 2", "<p>second</p>"));
        assertNull(shownHtml());
        download(count).onSuccess(reply("Placement 3", "<p>third</p>"));
        assertEquals("<p>second</p>", shownHtml());
        // The Placement 3 download is not shown but must still be stored.
        assertEquals("player-7", new DatabaseHandler(game).getInterstitial("Placement 3", "player-7", APP_KEY).getTrackingId());
    }

    @Test
    public void aBatchThatFailsShowsTheStoredOneOnceWhenDone() throws Exception {
        // Two rows for the same placement; the test expects the one added last to be shown.
        new DatabaseHandler(game).addInterstitialToLocalDB(new Interstitial(reply("Placement 2", "<p>old</p>")));
        new DatabaseHandler(game).addInterstitialToLocalDB(new Interstitial(reply("Placement 2", "<p>kept</p>")));
        int[] count = {2};
        // A reply holding an error still counts toward the batch, so the failure that follows
        // completes it.
        download(count).onSuccess(new JSONObject().put("error", "no interstitial"));
        assertNull(shownHtml());
        download(count).onFailure(new IOException("offline"), (JSONObject) null);
        assertEquals("<p>kept</p>", shownHtml());
    }

    @Test
    public void aFailureWithNothingStoredShowsNothing() throws Exception {
        download(new int[] {1}).onFailure(new IOException("offline"), (JSONObject) null);
        assertNull(shownHtml());
    }
}
