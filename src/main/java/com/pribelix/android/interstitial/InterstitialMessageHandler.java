/*
 * Callback for one interstitial request, receiving either the parsed message or the request error.
 */
package com.pribelix.android.interstitial;

public interface InterstitialMessageHandler {

    public void onSuccess(InterstitialMessage interstitialMessage);

    public void onFailure(Throwable error);
}
