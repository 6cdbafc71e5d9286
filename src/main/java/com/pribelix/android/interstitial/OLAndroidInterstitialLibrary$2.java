package com.pribelix.android.interstitial;

import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.pribelix.android.library.OlAndroidLibrary;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes the result to an OLInterstitialReturnMessage. A JSON object builds an Interstitial, and
 * every failure calls onFailure with no details.
 */
final class OLAndroidInterstitialLibrary$2 extends JsonHttpResponseHandler {

    final OLInterstitialReturnMessage responseHandler;
    OLAndroidInterstitialLibrary$2(final OLInterstitialReturnMessage oLInterstitialReturnMessage) {
        super();
        responseHandler = oLInterstitialReturnMessage;

    }
    public void onSuccess(JSONObject response)
    {
        Log.i(OLAndroidInterstitialLibrary.TAG, "OLInterstitial: GetOne Success: " + response.toString());
        try{
            // Built from the response text, so Interstitial reads its own JSONObject.
            JSONObject obj = new JSONObject(response.toString());
            Interstitial temp = new Interstitial(obj);

            responseHandler.onSuccess(temp);
        }catch(JSONException ex){
         // A bad body is logged and reported as a failure instead of throwing into the HTTP
         // client.
         Logger.getLogger(OlAndroidLibrary.class.getName()).log(Level.SEVERE, null, ex);
         responseHandler.onFailure();
        }
    }
    
    
    /**
     * An array body counts as unexpected. It is logged at error level and the handler is never
     * called.
     */
    public void onSuccess(JSONArray response)
    {
        Log.e(OLAndroidInterstitialLibrary.TAG, "OLInterstitial: GetOne Success Array: " + response.toString());
    }
    
    
    public void onFailure(Throwable e, JSONObject errorResponse)
    {
        Log.e(OLAndroidInterstitialLibrary.TAG, "OLInterstitial: GetOne Error JSONObject " + e + ": " + errorResponse);
        responseHandler.onFailure();
    }
    
    public void onFailure(Throwable e, JSONArray errorResponse)
    {
        Log.e(OLAndroidInterstitialLibrary.TAG, "OLInterstitial: GetOne Error JSONArray " + e + ": " + errorResponse);
        responseHandler.onFailure();
    }
    
    public void onFailure(Throwable e, String errorResponse)
    {
        Log.e(OLAndroidInterstitialLibrary.TAG, "OLInterstitial: GetOne Error" + e + ": " + errorResponse);
        responseHandler.onFailure();
    }

}
