/*
 * Fetches an interstitial for a placement. getInterstitial builds a JSON body from the settings
 * and posts it asynchronously to a URL built from the app key, tracking id and placement. It then
 * hands a parsed InterstitialMessage or the HTTP error to the caller's handler. The call returns
 * before the response arrives, and the handler runs from the HTTP client's callback. Two nested
 * response handlers are also defined: one turns a response object into an Interstitial for an
 * OLInterstitialReturnMessage, and the other only logs the outcome of a post.
 */
package com.pribelix.android.interstitial;

import android.net.Uri;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.pribelix.android.json.ConstructJson;
import com.pribelix.android.library.OLSettings;
import com.pribelix.android.library.OlAndroidLibrary;

import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OLAndroidInterstitialLibrary {
    /**
     * The content web service. The system property pribelix.url_base points a run at another
     * address.
     */
    public static final String URL_BASE = System.getProperty("pribelix.url_base", "https://content-webservice.example");
    /**
     * Log tag that the nested handlers also use.
     */
    static final String TAG = "OLAL-Lib " + OLAndroidInterstitialLibrary.class.getName();

    /**
     * If building the payload or its entity fails, the error is only logged and messageHandler
     * gets neither callback.
     */
    public static void getInterstitial(OLSettings settings, String placement, final InterstitialMessageHandler messageHandler) {
        try {
            ConstructJson json = new ConstructJson(settings);
            JSONObject payload = json.constructGetInterstitialBodyContent();
            // The body is the payload's JSON text, sent as application/json.
            StringEntity jsonPayload = new StringEntity(payload.toString());
            AsyncHttpClient client = new AsyncHttpClient();

            Log.d(TAG, "getInterstitial: Build interstitial url..");
            String getMsgUrl = buildGetInterstitialUrl(
                    settings.getAppKey(),
                    settings.getTrackingId(),
                    placement
            );

            Log.i(TAG, "Get interstitial, Request: " + getMsgUrl + " Payload: " + payload.toString());
            // The request runs asynchronously, and the overrides below receive its outcome later.
            client.post(null, getMsgUrl, jsonPayload, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        // A missing or empty-string message means no interstitial is available,
                        // and the handler is not called in that case.
                        if(response.has("message") && !"".equals(response.getString("message"))){
                            Log.i(TAG, "Get interstitial returned success: " + response.toString());
                            // If message is not a JSON object or lacks a required key, the
                            // JSONException is caught below and only logged, again with no handler
                            // callback.
                            InterstitialMessage message = new InterstitialMessage(response.getJSONObject("message"));
                            messageHandler.onSuccess(message);
                        }
                        else{
                           Log.i(TAG, "Get interstitial returned empty response.");
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Get interstitial, error parsing json response: " + e);
                    }
                }

                @Override
                public void onFailure(Throwable e, JSONObject errorResponse) {
                    Log.e(TAG, "Get interstitial response error: " + e + ": " + errorResponse);
                    messageHandler.onFailure(e);
                }

                @Override
                public void onFailure(Throwable e, JSONArray errorResponse) {
                    Log.e(TAG, "Get interstitial response error: " + e + ": " + errorResponse);
                    messageHandler.onFailure(e);
                }

                @Override
                public void onFailure(Throwable e, String errorResponse) {
                    Log.e(TAG, "Get interstitial response error: " + e + ": " + errorResponse);
                    messageHandler.onFailure(e);
                }
            });
        }
        catch (JSONException e) {
            Log.e(TAG, "Get interstitial, failed to construct request payload: " + e);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "OLInterstitial, failed to construct url: " + e);
        }
    }

    /**
     * Builds URL_BASE/appKey/trackingId/interstitial/placement, and only trackingId and placement
     * go through Uri.encode. With tracking id "user 1" and placement "home", the path ends
     * /user%201/interstitial/home.
     */
    private static String buildGetInterstitialUrl(String appKey, String trackingId, String placement) throws UnsupportedEncodingException {
        return URL_BASE
                + "/"
                + appKey
                + "/" + Uri.encode(trackingId, "UTF-8")
                + "/interstitial/" + Uri.encode(placement, "UTF-8");
    }

    /**
     * Adapts a JSON response to an OLInterstitialReturnMessage: an object becomes an Interstitial,
     * each error calls onFailure without details, and an array response is only logged.
     */
    static final class GetOneResponseHandler extends JsonHttpResponseHandler {

        final OLInterstitialReturnMessage responseHandler;
        GetOneResponseHandler(final OLInterstitialReturnMessage returnMessage) {
            responseHandler = returnMessage;

        }
        public void onSuccess(JSONObject response)
        {
            Log.i(OLAndroidInterstitialLibrary.TAG, "OLInterstitial: GetOne Success: " + response.toString());
            try{
                // Reparsing the response text gives Interstitial its own JSONObject. If that
                // throws JSONException, it is logged at SEVERE and onFailure is called instead.
                JSONObject obj = new JSONObject(response.toString());
                responseHandler.onSuccess(new Interstitial(obj));
            }catch(JSONException ex){
             Logger.getLogger(OlAndroidLibrary.class.getName()).log(Level.SEVERE, null, ex);
             responseHandler.onFailure();
            }
        }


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

    /**
     * Only logs the result of a post; nothing is passed on to a caller.
     */
    static final class PostCallLogHandler extends AsyncHttpResponseHandler{

        public void onSuccess(String response)
        {
           Log.i(OLAndroidInterstitialLibrary.TAG, "OLInterstitial: Async Http Post Call Response: " + response);
        }

        public void onFailure(Throwable error, String content){
            Log.i(OLAndroidInterstitialLibrary.TAG, "OLInterstitial: Async Http Post Call Error: " + error +" : Content :"+content);
        }

    }
}
