/*
 * Drives OLCommonLocation with location fixes and checks what it posts and stores. Fixes go to
 * /location, and geofences come from /geofeed into OLLocationSettings. Polling backs off and an
 * entry resets it, and each geofence's transition is saved in preferences under TRANSITION_KEY
 * plus its id.
 */
package com.pribelix.android.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.pribelix.android.PluginSandbox;
import com.pribelix.android.library.OLSettings;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import stubs.MainLoop;

public class GeoTest extends PluginSandbox {

    OLCommonLocation common;
    OLLocationSettings locSettings;

    @Before
    public void startGame() {
        OLSettings.getInstance(game).setAppKey(APP_KEY);
        common = new OLCommonLocation(game);
        locSettings = common.mLocSettings;
    }

    static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Delivers the fix through the shadowed LocationManager, then idles the main looper so the
     * registered listeners run before the test checks.
     */
    void feed(Location location) {
        shadowOf((LocationManager) game.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void fixesArePostedGeofencesFetchedAndAnEntryRestartsPolling() throws Exception {
        common.mGeoFenceLib.start(common);
        assertTrue(locSettings.isLocationUpdatesRegistered());
        feed(fix(51.52, -0.09));
        assertEquals(51.52, awaitPosts("/location", 1).get(0).body.getDouble("latitude"), 0);
        // harbour-fort is a geofence the ContentService returns; the test waits until it has been
        // stored.
        assertTrue(MainLoop.until(() -> locSettings.restoreGeofences().containsKey("harbour-fort")));

        // The test expects one poll to raise the back-off index to 2, and a fix inside
        // harbour-fort to bring it back to 1 with its transition stored as 1.
        common.poll();
        assertEquals(2, locSettings.getPollBackOffIndex());
        feed(fix(51.5056, -0.0755));
        assertEquals(1, locSettings.getPollBackOffIndex());
        assertEquals(1, locSettings.mPreferences.getInt(OLGeofenceTransitionsState.TRANSITION_KEY + "harbour-fort", 0));
    }

    @Test
    public void geofencesAreRequestedFirstThenAfterADistanceOrWhenStaleNeverWhileARequestWaits() {
        // Three fixes give two /location posts and one /geofeed. The move of 0.08 degrees of
        // latitude, about 8.9 km, brings no second geofeed while the first request is still
        // unanswered.
        common.receivedLocation(game, fix(51.52, -0.09));
        common.receivedLocation(game, fix(51.52, -0.09));
        common.receivedLocation(game, fix(51.60, -0.09));
        assertEquals(2, posted("/location"));
        assertEquals(1, posted("/geofeed"));

        long now = Calendar.getInstance().getTimeInMillis();
        // An attempt 31 s ago with a success now marks the first request as answered. After that,
        // a 0.001 degree move of about 111 m brings no request, and the move back to 51.60 brings
        // one.
        locSettings.setGeofenceRequestAttemptTime(now - 31000);
        locSettings.setGeofenceRequestSuccessTime(now);
        common.receivedLocation(game, fix(51.521, -0.09));
        assertEquals(1, posted("/geofeed"));
        common.receivedLocation(game, fix(51.60, -0.09));
        assertEquals(2, posted("/geofeed"));

        locSettings.setGeofenceRequestAttemptTime(now - 31000);
        // A success 3601 s ago, just over an hour, brings a third request even after a move of
        // only about 111 m.
        locSettings.setGeofenceRequestSuccessTime(now - 3601000);
        common.receivedLocation(game, fix(51.601, -0.09));
        assertEquals(3, posted("/geofeed"));
    }

    @Test
    public void aPointInsideEntersAndOneOnTheEdgeExits() throws Exception {
        Location centre = fix(51.5, -0.1);
        Location edge = fix(51.5009, -0.1);
        locSettings.storeGeofences(new JSONArray().put(new JSONObject().put("id", "fort")
                .put("latitude", 51.5).put("longitude", -0.1).put("radius", (double) edge.distanceTo(centre))));
        common.updateGeofencesStateWithLocation(centre);
        assertEquals(1, locSettings.mPreferences.getInt(OLGeofenceTransitionsState.TRANSITION_KEY + "fort", 0));
        common.updateGeofencesStateWithLocation(edge);
        assertEquals(2, locSettings.mPreferences.getInt(OLGeofenceTransitionsState.TRANSITION_KEY + "fort", 0));
    }
}
