package com.ralnevan.ww.a1933.Super_Battle_Tactics_Android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.pribelix.android.library.OlAndroidLibrary;

import java.io.IOException;

/**
 * This Fragment is used to show the WebView that will view the final outcome of the Interstitial.
 * It mainly handles the interpretation of the Click URL and sending the appropriate messages
 * to the OlAndroidLibrary in order to monitor clicks and loading events.
 */
public class OLWebViewFragment extends Fragment {

    final String TAG = getClass().getName();

    WebView mWebView;
    FragmentManager mFragmentManager;
    /**
     * Set only in loadingFinished; gates click handling here and dismissal in the activity.
     */
    boolean mIsLoadingFinished;
    boolean mIsFragmentAddAttempted;
    Context mContext;
    String mIDFA;
    ViewGroup mViewGroup;
    String _myPackageName;
    String _myAppKey;

    private String getMyPackageName() {
        if (_myPackageName == null) {
            _myPackageName = getClass().getPackage().getName();
        }
        return _myPackageName;
    }

    private String getMyAppKey() {
        if (_myAppKey == null) {
            _myAppKey = OlAndroidLibrary.getInstance().getAppKey(getActivity().getBaseContext());
        }
        return _myAppKey;
    }


    /**
     * This method prepares a WebView that shows the given HTML content. The WebView is
     * returned from onCreateView once the fragment is added after the page has loaded.
     *
     * @param inflater      The LayoutInflater from the parent Activity
     * @param container     The container ViewGroup for this Activity. This is needed in order to give an
     *                      inflater the appropriate layout params when it creates views.
     * @param htmlContent   The HTML content to show
     * @param manager       The FragmentManager from the parent Activity. This is used in order to add the
     *                      newly created Fragment to the appropriate parent view.
     */
    void  preloadWebView(LayoutInflater inflater, ViewGroup container, String htmlContent, final String phash, FragmentManager manager, final String appKey) {
        // Stored first, because the fragment is not yet attached and getMyAppKey would need
        // getActivity().
        _myAppKey = appKey;
        // Inflate the WebView that will show the HTML content
        mWebView = (WebView)inflater.inflate(OLInterstitialActivity.getResourceIdByName(getMyPackageName(), "layout", "ol_webview_fragment"), container, false);
        mViewGroup = container;

        mWebView.getSettings().setJavaScriptEnabled(true);

        // Override the default colour of the webview so that we can hide it on loading.
        mWebView.setBackgroundColor(Color.TRANSPARENT);

        // Set a WebViewClient that handles clicks and redirects once the page has finished loading
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Every URL load is reported as a Click, even before loading finishes.
                FragmentActivity a = getActivity();
                OlAndroidLibrary lib = OlAndroidLibrary.getInstance();
                if (a == null){
                    Log.e(TAG, "getActivity returned null");
                }
                else{
                    lib.registerAppEvent(getMyAppKey(), "Click", url, a.getBaseContext(), phash);
                }

                boolean overrideCall = false;
                // Disable click handling until the page has completely finished loading
                if (mIsLoadingFinished == true) {

                    boolean variablesReplaced = false;

                    String trackingIdPlaceholder = "{tracking_id}";
                    String encodedTrackingIdPlaceholder = "%7Btracking_id%7D";
                    // Only the tracking_id placeholder triggers replacement; the others are
                    // replaced only alongside it.
                    if ((url.contains(trackingIdPlaceholder)) ||
                        (url.contains(encodedTrackingIdPlaceholder)))
                    {
                        url = replacePlaceholders(url, phash);

                        overrideCall = true;
                        variablesReplaced = true;
                    }

                    // Callback URLs stay in the WebView and the interstitial remains open.
                    if ((url.contains("&install_callback=")) || (url.contains("_callback_"))) {
                        overrideCall = true;
                        mWebView.loadUrl(url);
                    } else {
                        // A URL with filled-in placeholders is loaded, then the interstitial
                        // closes.
                        if (variablesReplaced) {
                            mWebView.loadUrl(url);
                            if (a != null){
                                a.finish();
                            }
                        } else {
                            // Handle the interaction with Google Play using an Intent with the
                            // market:// prefix. Catch the starting of an Activity to handle exception
                            // if Google Play is missing.
                            if ((url.startsWith("market://")) || url.startsWith("pribelix://")) {
                                overrideCall = true;
                                handleUserInteraction(url);
                            }
                        }
                    }
                }
                return overrideCall;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
                Log.e(TAG, "Error occurred when loading interstitial content: " + description);
                Log.e(TAG,failingUrl);
            }

        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress 100 can be reported more than once; the flag limits the add to one
                // attempt, even a failed one.
                if(newProgress == 100 && mIsFragmentAddAttempted == false) {
                    // Once the page has finished loading, add this fragment to show the webview
                    try {
                        int id = OLInterstitialActivity.getResourceIdByName(getMyPackageName(), "id", "fragment_container");

                        mFragmentManager.beginTransaction().add(id, OLWebViewFragment.this).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                    }
                    catch(Exception exc)
                    {
                        Log.w(TAG,"Error occured when trying to add the webview for display.",exc);
                    }
                    mIsFragmentAddAttempted = true;
                }
            }
        });

        //point to the last fragment manager seen

        mFragmentManager = manager;

        // Loading starts only after mFragmentManager is set, since the progress callback uses it.
        // The asset base URL makes relative links resolve to app assets.
        mWebView.loadDataWithBaseURL("file:///android_asset/" , htmlContent, "text/html", "UTF-8", null);
    }

    void handleUserInteraction(String url) {
        if(url.endsWith("in-app.purchase") )
        {
            getActivity().finish();
        } else {

            if (url.startsWith("market://")) {
                Log.i(TAG, "Hanlding market URL with Intent: " + url);
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "The device does not have Google Play installed.");
                    // Without Google Play, open the store page in the browser instead
                    url = url.replace("market://", "https://play.google.com/store/apps/");
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                // The interstitial closes after the store opens, whichever way it opened.
                getActivity().finish();
            }
        }
    }

    /**
     * Convenience method that handles the replacement logic for the placeholders in the URL
     */
    String replacePlaceholders(String url, final String phash) {
        String tracking_id_string = OlAndroidLibrary.getInstance().getTrackingId();
        // mIDFA is filled by loadIDFA's background thread and may still be null here; then the
        // advertising id is left empty.
        String idfa = this.mIDFA == null ? "" : this.mIDFA;
        tracking_id_string = Uri.encode(tracking_id_string);
        idfa = Uri.encode(idfa);
        // Tracking id and advertising id are URL-encoded; app key and phash are inserted as they
        // are. Both the literal and percent-encoded forms are replaced.
        String newUrl = url.replace("{tracking_id}", tracking_id_string);
        newUrl = newUrl.replace("{app_key}", this.getMyAppKey());
        newUrl = newUrl.replace("{phash}", phash);
        newUrl = newUrl.replace("{portfolio_id}", idfa);
        newUrl = newUrl.replace("%7Btracking_id%7D", tracking_id_string);
        newUrl = newUrl.replace("%7Bapp_key%7D", this.getMyAppKey());
        newUrl = newUrl.replace("%7Bphash%7D", phash);
        newUrl = newUrl.replace("%7Bportfolio_id%7D", idfa);
        Log.v(TAG, "Replacing: " + url);
        Log.v(TAG,"With     : " + newUrl);
        return newUrl;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the WebView that was created in preloadWebView
        loadIDFA();

        // 10% padding on each side: a 1080x1920 container gets 108 px left and right and 192 px
        // top and bottom.
        int horizontalPadding = container.getWidth() / 10;

        Log.v(TAG, "vPadding: " + horizontalPadding);
        int verticalPadding = container.getHeight() / 10;
        Log.v(TAG, "hPadding: " + verticalPadding);
        container.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

        return mWebView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Show the interstitial full screen
        FragmentActivity a = getActivity();
        a.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The fragment is only added after full progress, so resuming it marks loading as
        // finished.
        loadingFinished();
    }

    void loadingFinished() {
        // Show the close button and make the webview opaque
        int id = OLInterstitialActivity.getResourceIdByName(getMyPackageName(), "id", "dismissInterstitialImage");

        FragmentActivity a = getActivity();
        if (a == null){
            Log.e(TAG, "getActivity returned null");
        }
        else{
            View image = a.findViewById(id);

            // Assumes the activity layout contains dismissInterstitialImage.
            image.setVisibility(View.VISIBLE);
            image.bringToFront();
        }

        if (mWebView == null){
            Log.e(TAG, "mWebView is null");
            if (a != null){
                a.finish();
            }
        }
        else{
            mWebView.setBackgroundColor(Color.WHITE);
        }

        // Set even when mWebView is null and the activity is finishing.
        mIsLoadingFinished = true;
    }

    void loadIDFA(){

        // The application context is taken here, on the calling thread, for the background lookup.
        mContext = getActivity().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Retrieve the advertising identifier off the main thread
                Log.v(TAG, "Getting IDFA");
                AdvertisingIdClient.Info adInfo;
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
                    mIDFA = adInfo.getId();
                    Log.v(TAG, "Got IDFA: " + mIDFA);
                } catch (IllegalStateException e) {
                    Log.e(TAG, "Error getting IDFA", e);
                } catch (IOException e) {
                    Log.e(TAG, "Error getting IDFA: " + e.getMessage(), e);
                } catch (GooglePlayServicesRepairableException e) {
                    Log.e(TAG, "Error getting IDFA: " + e.getMessage(), e);
                } catch (GooglePlayServicesNotAvailableException e) {
                    Log.e(TAG, "Error getting IDFA: " + e.getMessage(), e);
                }
            }
        }).start();
    }

}
