/*
 * Callback pair: onSuccess gets the downloaded interstitial, onFailure has no details.
 */
package com.pribelix.android.interstitial;

/**
 * Receives the result of one interstitial download.
 */
public abstract class OLInterstitialReturnMessage {

    public abstract void onSuccess(Interstitial interstitial);

    public abstract void onFailure();
}
