/*
 * Builds a fresh request body on each call from the current OLSettings values, so ids that change
 * between sessions are read at the moment of the request.
 */
package com.pribelix.android.json;

import com.pribelix.android.library.OLSettings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON body that every request to the content web service carries, from the library
 * settings. A value that is null is left out.
 */
public class ConstructJson {

	final OLSettings mSettings;

	public ConstructJson(OLSettings settings) {
		mSettings = settings;
	}

	/**
	 * Ten fixed lowercase keys; changing one changes what the service receives for every request
	 * built here.
	 */
	public JSONObject constructGetInterstitialBodyContent() throws JSONException {
		JSONObject body = new JSONObject();
		body.put("appkey", mSettings.getAppKey());
		body.put("trackingid", mSettings.getTrackingId());
		body.put("prevtrackingid", mSettings.getPrevTrackingId());
		body.put("sessionid", mSettings.getSessionId());
		body.put("platform", mSettings.getPlatform());
		body.put("appversion", mSettings.getAppVersion());
		body.put("phash", mSettings.getPhash());
		body.put("portfoliotrackingid", mSettings.getPortfolioTrackingId());
		body.put("prevportfoliotrackingid", mSettings.getPrevPortfolioTrackingId());
		body.put("portfolioappkey", mSettings.getPortfolioAppKey());
		return body;
	}
}
