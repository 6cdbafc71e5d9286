package com.pribelix.android.library;

import com.pribelix.android.interstitial.DatabaseHandler;
import com.pribelix.android.interstitial.Interstitial;
import com.pribelix.android.interstitial.OLInterstitialReturnMessage;

/**
 * Callback for one interstitial download. arrayCount is an array so every handler in a batch
 * shares and decrements one counter.
 */
class OlInterstitialReturnHandler extends OLInterstitialReturnMessage{
	
	final OlInterstitialPlacementHandler placementHandler;
	final int[]	arrayCount;
	
	OlInterstitialReturnHandler(OlInterstitialPlacementHandler phandler, int[] pArrayCount) {
		placementHandler = phandler;
		arrayCount = pArrayCount;
	}
	
	@Override
	public void onSuccess(Interstitial interstitial) {
		// Successes and failures count down. The one that brings the count to zero triggers the
		// lookup and display below.
		arrayCount[0]--;
		DatabaseHandler hdb = new DatabaseHandler(placementHandler.interstitial.mContext);
		hdb.addInterstitialToLocalDB(interstitial);
		hdb.close();
		
		// Once every pending interstitial has been stored, show the one for the placement.
		if (arrayCount[0] == 0) {
			Interstitial stored = OlInterstitial.findInterstitial(placementHandler.interstitial, placementHandler.placement, placementHandler.userId, placementHandler.appKey);
			if (null != stored) {
				OlInterstitial.showInterstitial( placementHandler.interstitial, stored, placementHandler.interstitialIntent );
			}
		}
	}
	    
	@Override
	public void onFailure() {
		// When the batch ends on a failure, whatever matching interstitial is already in the local
		// database is shown.
		arrayCount[0]--;
		if (arrayCount[0] == 0) {
			Interstitial stored = OlInterstitial.findInterstitial(placementHandler.interstitial, placementHandler.placement, placementHandler.userId, placementHandler.appKey);
			if (null != stored) {
				OlInterstitial.showInterstitial( placementHandler.interstitial, stored, placementHandler.interstitialIntent );
			}
		}
	}
}
