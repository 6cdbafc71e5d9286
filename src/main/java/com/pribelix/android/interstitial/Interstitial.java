/*
 * Extends the message with its placement and user, both required in the reply, and keeps the whole
 * reply as text.
 */
package com.pribelix.android.interstitial;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One downloaded interstitial: the message fields plus the placement and user it was served for.
 * The reply it was built from is kept, so the local database can store and rebuild it.
 */
public class Interstitial extends InterstitialMessage {

    final String placement;
    final String userId;
    final String json;

    public Interstitial(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        placement = jsonObject.getString("placement");
        userId = jsonObject.getString("userid");
        // The full object, message fields included, so the same constructor can rebuild it.
        json = jsonObject.toString();
    }
}
