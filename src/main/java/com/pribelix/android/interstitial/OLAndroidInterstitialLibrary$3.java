package com.pribelix.android.interstitial;

import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * Only logs the outcome of a post with no reply handling. Failures are logged at info level and
 * nothing is passed on.
 */
final class OLAndroidInterstitialLibrary$3 extends AsyncHttpResponseHandler{
    OLAndroidInterstitialLibrary$3(){
        super();
    }
    
    public void onSuccess(String response)
    {
       Log.i(OLAndroidInterstitialLibrary.TAG, "OLInterstitial: Async Http Post Call Response: " + response);
    }
    
    public void onFailure(Throwable error, String content){
        Log.i(OLAndroidInterstitialLibrary.TAG, "OLInterstitial: Async Http Post Call Error: " + error +" : Content :"+content);
    }
    
}
