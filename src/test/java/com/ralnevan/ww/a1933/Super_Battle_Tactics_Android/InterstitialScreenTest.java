package com.ralnevan.ww.a1933.Super_Battle_Tactics_Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.pribelix.android.PluginSandbox;
import com.pribelix.android.library.OLSettings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.MainLoop;

public class InterstitialScreenTest extends PluginSandbox {

    ActivityController<OLInterstitialActivity> controller;
    OLInterstitialActivity screen;

    @Before
    public void open() {
        OLSettings.getInstance(RuntimeEnvironment.getApplication()).setAppKey(APP_KEY);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OLInterstitialActivity.class)
                .putExtra("htmlContent", "<html><body>Offer</body></html>")
                .putExtra("pHash", "ph-9");
        controller = Robolectric.buildActivity(OLInterstitialActivity.class, intent);
        screen = controller.get();
    }

    View close() {
        return screen.findViewById(R.id.dismissInterstitialImage);
    }

    @Test
    public void theLoadedPageShowsWithCloseWhichPostsAnEvent() throws Exception {
        load();
        assertTrue(screen.mWebViewFragment.isAdded());
        assertEquals(screen.findViewById(R.id.fragment_container), screen.mWebViewFragment.mWebView.getParent());
        assertEquals(View.VISIBLE, close().getVisibility());
        awaitPosts("/session/start", 1);

        close().performClick();
        assertTrue(screen.isFinishing());
        JSONObject event = awaitPosts("/event", 1).get(0).body;
        assertEquals("Close", event.getString("event"));
        assertEquals("ph-9", event.getString("phash"));
    }

    @Test
    public void closeBeforeThePageHasLoadedDoesNothing() {
        controller.create();
        screen.dismissInterstitial(close());
        assertFalse(screen.isFinishing());
        assertEquals(0, posted("/event"));
    }

    void load() {
        controller.setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Follows a link in the loaded page; true when the fragment handled it. */
    boolean follow(String url) {
        WebView page = screen.mWebViewFragment.mWebView;
        return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }

    @Test
    public void aLinkWithPlaceholdersIsFilledLoadedAndCloses() throws Exception {
        screen.getSharedPreferences("OL_Prefs_Keys", 0).edit().putString("OL_Tracking_ID", "player 7").apply();
        load();
        OLWebViewFragment fragment = screen.mWebViewFragment;
        assertTrue(MainLoop.until(() -> fragment.mIDFA != null));
        String url = "https://offers.example/claim?user={tracking_id}&app=%7Bapp_key%7D&p={phash}&ad=%7Bportfolio_id%7D";
        assertTrue(follow(url));
        assertEquals("https://offers.example/claim?user=player%207&app=" + APP_KEY + "&p=ph-9&ad=" + fragment.mIDFA,
                shadowOf(fragment.mWebView).getLastLoadedUrl());
        assertTrue(screen.isFinishing());
        JSONObject click = awaitPosts("/event", 1).get(0).body;
        assertEquals("Click", click.getString("event"));
        assertEquals(url, click.getString("data"));
    }

    @Test
    public void aLinkTappedBeforeTheAdvertisingIdIsKnownLeavesItEmpty() {
        load();
        OLWebViewFragment fragment = screen.mWebViewFragment;
        assertTrue(MainLoop.until(() -> fragment.mIDFA != null));
        fragment.mIDFA = null;
        assertTrue(follow("https://offers.example/claim?p={phash}&ad={portfolio_id}&u={tracking_id}"));
        assertEquals("https://offers.example/claim?p=ph-9&ad=&u=", shadowOf(fragment.mWebView).getLastLoadedUrl());
        awaitPosts("/event", 1);
    }

    @Test
    public void aCallbackLinkLoadsAndTheScreenStays() {
        load();
        assertTrue(follow("https://offers.example/track?_callback_=shown"));
        assertEquals("https://offers.example/track?_callback_=shown", shadowOf(screen.mWebViewFragment.mWebView).getLastLoadedUrl());
        assertFalse(screen.isFinishing());
        awaitPosts("/event", 1);
    }

    @Test
    public void aStoreLinkOpensTheStoreApp() {
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=tactics2")), new ResolveInfo());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        load();
        assertTrue(follow("market://details?id=tactics2"));
        assertEquals("market://details?id=tactics2", shadowOf(screen).getNextStartedActivity().getDataString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aStoreLinkWithoutTheStoreAppOpensItsWebAddress() {
        String web = "https://play.google.com/store/apps/details?id=tactics2";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        load();
        assertTrue(follow("market://details?id=tactics2"));
        assertEquals(web, shadowOf(screen).getNextStartedActivity().getDataString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anInAppPurchaseLinkCloses() {
        load();
        assertTrue(follow("pribelix://in-app.purchase"));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(screen.isFinishing());
    }
}
