/*
 * Immutable holder built from a split-test reply JSON object.
 */
package com.pribelix.android.library;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The split test's choice for a notification: the push text to show and its pHash.
 */
public class OLSplitTestReturnObject {

	private final String phash;
	private final String pushText;

	/**
	 * Both keys are required: a reply missing phash or pushtext throws JSONException, which
	 * splitTestNotification logs instead of calling the handler.
	 */
	OLSplitTestReturnObject(JSONObject response) throws JSONException {
		phash = response.getString("phash");
		pushText = response.getString("pushtext");
	}

	public String getPhash() {
		return phash;
	}

	public String getPushText() {
		return pushText;
	}
}
