/*
 * Plain mutable record that its user fills field by field; nothing here sets or checks a field.
 */
package com.pribelix.android.library;

import android.content.Intent;

/**
 * What a batch of interstitial downloads shows once it is done: the interstitial for a
 * placement, user and app key, through the given intent.
 */
class OlInterstitialPlacementHandler {

	OlInterstitial interstitial;
	String placement;
	String userId;
	String appKey;
	Intent interstitialIntent;
}
