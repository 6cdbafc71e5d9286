/*
 * Fetches interstitial content for a placement from the backend and shows it by preloading the
 * HTML in an off-screen WebView, then starting the caller's activity with the content as intent
 * extras once loading reports 100 percent. usePlacement saves the app key and tracking IDs, checks
 * the key, and on a successful fetch hands the message to displayInterstitial. displayInterstitial
 * resets the retry count, starts a five-second timer and calls loadInterstitialWebview; when the
 * timer fires, up to two reloads follow in a fresh WebView. The context given to usePlacement must
 * be an Activity, because the display steps cast it to reach the UI thread. The fields mContext,
 * preloadWebView, preloadTimeout and currentRetrys hold the state of the current load and are
 * shared by all these steps.
 */
package com.pribelix.android.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.os.CountDownTimer;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pribelix.android.interstitial.DatabaseHandler;
import com.pribelix.android.interstitial.Interstitial;
import com.pribelix.android.interstitial.InterstitialMessage;
import com.pribelix.android.interstitial.InterstitialMessageHandler;
import com.pribelix.android.interstitial.OLAndroidInterstitialLibrary;

public class OlInterstitial {

	/**
	 *  Interstitial placement types. Used as strings to register for different
	 *  interstitial placements.
	 */
	public static final String PLACEMENT_1 = "Placement 1";
	public static final String PLACEMENT_2 = "Placement 2";
	public static final String PLACEMENT_3 = "Placement 3";
	public static final String PLACEMENT_4 = "Placement 4";
	public static final String PLACEMENT_5 = "Placement 5";
	public static final String PLACEMENT_STORE_LAUNCH = "Store Launch";
	public static final String PLACEMENT_PUSH_OPEN = "Push Open";
	public static final String PLACEMENT_FEEDBACK = "Feedback";
	public static final String PLACEMENT_APP_OPEN = "App Open";
	
	/**
	 * Intent extra keys under which the loaded HTML, the message content and the pHash are passed
	 * to the display activity.
	 */
	public static final String HTML_CONTENT = "htmlContent";
	public static final String MESSAGE_CONTENT = "messageContent";    
	public static final String PHASH = "pHash";
	/**
	 * The runtime class name is part of the tag, so a subclass logs under its own name.
	 */
	String TAG = "OLAL-Lib " + this.getClass().getName();
	/**
	 * Five-second timer of the current load: replaced on each progress update below 100, and
	 * cancelled on full load or on a load error.
	 */
	CountDownTimer preloadTimeout;
	/**
	 * Timeouts taken in the current display; displayInterstitial sets it to zero, and the timer
	 * stops reloading once it reaches two.
	 */
	int currentRetrys;
	// The off-screen web view of the current load. A retry or the next display destroys it.
	WebView preloadWebView;
	
	Context mContext;
	/**
	 * Intent for the App Open placement; it stays null until registerForAppOpen runs, and
	 * appOpenInterstitialPlacement does nothing while it is null.
	 */
	Intent mAppOpenInterstitial;

	/**
	 * Saves the app key, marks the intent FLAG_ACTIVITY_NEW_TASK, and registers this instance as
	 * the library's app-open interstitial.
	 */
	public void registerForAppOpen(Intent appOpenInterstitial, String appkey, Context context) {
		init(context, appkey);
		appOpenInterstitial.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mAppOpenInterstitial = appOpenInterstitial;
		OlAndroidLibrary.getInstance().mAppOpenInterstitial = this;
	}
	
	/**
	 * Writes the key through OLSettings on every call, so the last key passed is the one later
	 * reads of getAppKey return.
	 */
	void init(Context context, String appKey) {
		OLSettings mSettings = OLSettings.getInstance(context);
		mSettings.setAppKey(appKey);
	}

	void appOpenInterstitialPlacement(Context context) {
		if (null != mAppOpenInterstitial) {
			OLSettings mSettings = OLSettings.getInstance(context);
			// Takes the tracking ID and app key that OLSettings has stored, so a key must already
			// have been saved.
			usePlacement(mSettings.getTrackingId(), PLACEMENT_APP_OPEN, mSettings.getAppKey(), mAppOpenInterstitial, context);
		}
	}

	/**
	 * Retrieve the interstitial for the given placement and display it to the user.
	 */
    public void usePlacement(String trackingId, String placement, String appKey, final Intent interstitialIntent, Context context){
    	Log.d(TAG, "usePlacement, trackingId: " + trackingId + ", placement: " + placement + ", appKey: " + appKey); 

		// This runs before the key is checked, so a key that fails validateAppKeyLength is saved
		// anyway.
		init(context, appKey);

		mContext = context;
        // The same preference file and keys that OLSettings reads in getTrackingId and
        // getPrevTrackingId.
        SharedPreferences mPreferences = mContext.getSharedPreferences("OL_Prefs_Keys" , Context.MODE_PRIVATE );
        
		// Set prev tracking ID.
		if ( 0 != trackingId.length()) {

			// Reached only for a non-empty tracking ID; an empty one leaves the stored current and
			// previous IDs unchanged.
			SharedPreferences.Editor mEditor;
			mEditor  = mPreferences.edit();

			// If the tracking ID changes, keep the old one as the previous tracking ID.
			if( !trackingId.equals(mPreferences.getString("OL_Tracking_ID", "") ) ){
				// Example: stored "a", new "b" gives previous "a" and current "b"; passing "a"
				// again leaves the previous ID as it was.
				mEditor.putString("OL_Prev_Tracking_ID", mPreferences.getString("OL_Tracking_ID", ""));
			}
			mEditor.putString("OL_Tracking_ID", trackingId);
			mEditor.apply();
		}

    	Log.d(TAG, "usePlacement: Validate app key length..");
    	// When the key fails this check, nothing is fetched or shown; the call only logs.
    	if ( OlAndroidLibrary.validateAppKeyLength( appKey )){

    		//Execute launch interstitial
    		
    		OLSettings mSettings = OLSettings.getInstance(context);
    		Log.d(TAG, "usePlacement: About to retrieve interstitial from backend..");
    		// Asynchronous: success moves on to display, while a failure is only logged, with no
    		// retry and nothing shown.
    		OLAndroidInterstitialLibrary.getInterstitial(mSettings, placement, new InterstitialMessageHandler() {
			
					@Override
					public void onSuccess(InterstitialMessage message) {
						Log.d(TAG, "usePlacement: About to display interstitial..");
						displayInterstitial(message, interstitialIntent);
					}
				
					@Override
					public void onFailure(Throwable e) {
						Log.e(TAG, "Failed to retrieve interstitial content from remote server: " + e.getMessage());
					}
				});
	    	
	    } else {
	    	Log.i(TAG, "OlAndroidLibrary: ###ERROR### - INVALID APP KEY - Get Interstitial not executed");
	    }
    }
            
	/**
	 * Not supported; always throws.
	 * @throws Exception
	 */
    public String getI() throws Exception{
    	
    	// Always throws a plain Exception with no message.
    	throw new Exception();
    	
    }
    
    
    /**
     * The interstitial stored in the local database for the placement, user and app key, or null.
     */
    static Interstitial findInterstitial(OlInterstitial interstitial, String placement, String userId, String appKey) {
        // Opens a database handler on the context stored by usePlacement and closes it before
        // returning.
        DatabaseHandler db = new DatabaseHandler(interstitial.mContext);
        Interstitial found = db.getInterstitial(placement, userId, appKey);
        db.close();
        return found;
    }

    static void showInterstitial(OlInterstitial interstitial, Interstitial stored, Intent intent) {
        // displayInterstitial is private, so this static helper lets other classes in the package
        // reach it.
        interstitial.displayInterstitial(stored, intent);
    }

    CountDownTimer createProgessTimeout(final InterstitialMessage message, final Intent intent) {
    	// One five-second interval; onTick does nothing, so only onFinish acts.
    	return new CountDownTimer(5000, 5000) {
    		@Override
    		public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				// Example: at 0 or 1 the timeout reloads and adds one; at 2 it does nothing, so a
				// display has at most two timed reloads.
				if (currentRetrys < 2) {
					Log.v(TAG, "Webview preloading timed out.");
					currentRetrys++;
					// The reload replaces preloadWebView, so the timed-out view's late callbacks
					// are ignored.
					loadInterstitialWebview(message, intent);
				}
			}
		};
    }
	
    private void displayInterstitial(final InterstitialMessage message, final Intent intent) {

    	Log.d(TAG, "displayInterstitial: Display interstitial on android UI Thread..");
    	// This is needed as we need the context to be an activity to be able to access the UI thread
    	Activity activity = (Activity) mContext;
    	activity.runOnUiThread(new Runnable() {
			public void run() {
				// Each new display starts with a fresh retry count.
				currentRetrys = 0;
				Log.d(TAG, "Attempting to create interstitial preload timer.");
				// The timer starts before the load, so a load that never reports progress still
				// times out.
				preloadTimeout =  createProgessTimeout(message, intent);
				Log.d(TAG, "Created interstitial preload timer");
				preloadTimeout.start();
		    	Log.d(TAG, "Started interstitial preload monitor.");
				loadInterstitialWebview(message, intent);
			}
        });
	}

    void loadInterstitialWebview(final InterstitialMessage message, final Intent intent) {
    	Log.d(TAG, "displayInterstitial: Get activity from context..");
    	// Throws ClassCastException when the stored context is not an Activity.
    	Activity activity = (Activity) mContext;
    	activity.runOnUiThread(new Runnable() {
    		public void run() {
			
    			final String htmlContent = message.getHtmlContent();
		    	Log.d(TAG, "displayInterstitial: HTML content: " + htmlContent);
		         
		    	// Initially preload the content
		    	if (preloadWebView != null) {
		    		// The old view is destroyed; its callbacks still fail the identity checks
		    		// below.
		    		preloadWebView.destroy();
		    	}
		    	final WebView mWebView = new WebView(mContext);
		    	preloadWebView = mWebView;
    			mWebView.setWebChromeClient(new WebChromeClient(){
		    	
    				@Override
    				public void onProgressChanged(WebView webView, int progress) {
    					Log.d(TAG, "displayInterstitial: Webview progress changed: " + progress); 
    					// Updates from the web view of an earlier load are ignored.
    					if (webView != preloadWebView) {
    						return;
    					}
	    						
    					// Any update cancels the timeout; below 100 a new five-second timer
    					// replaces it, so the limit applies to the gap between updates, not to the
    					// whole load.
    					preloadTimeout.cancel();
    					if (progress == 100) {
				    		Log.d(TAG, "displayInterstitial: Webview progress done: " + progress); 

    						// The HTML goes to the activity as an extra; this preloaded WebView is
    						// not handed over.
    						intent.putExtra(HTML_CONTENT,htmlContent );
    						intent.putExtra(MESSAGE_CONTENT, message.getMessageContent());
    						intent.putExtra(PHASH, message.getPhash());
    						// setFlags replaces every flag already on the intent, including
    						// FLAG_ACTIVITY_NEW_TASK from registerForAppOpen, leaving only
    						// FLAG_ACTIVITY_SINGLE_TOP.
    						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    						Log.d(TAG, "displayInterstitial: Start webview activity to display preloaded content.."); 
    						mContext.startActivity(intent);
		        		}
    					else {
			        		preloadTimeout = createProgessTimeout(message,intent);
			        		preloadTimeout.start();
			    		}
    				}
		    	});
		    
    			// Log load errors of the preloading web view.
    			mWebView.setWebViewClient(new WebViewClient() {
    				/**
    				 * Cancel timer on web resource error.
    				 */
    				@Override
    				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    					Log.w(TAG, "Received error in web view client" + description);
    					if (view != preloadWebView) {
    						return;
    					}
    					// An error only stops the timeout, so no timed reload follows for this
    					// load.
    					preloadTimeout.cancel();
    				}

    				/**
    				 * Log SSL errors.
    				 */
    				@Override
    				public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
    					// Only logs; the handler is neither told to proceed nor to cancel here.
    					Log.w(TAG, "Received ssl error in web view client" + error);
    				}
    			});
    			
    			Log.d(TAG, "displayInterstitial: loadDataWithBaseURL: Preload html content in webview..");
    			// The asset base URL lets relative links in the HTML resolve against the app's
    			// assets.
    			mWebView.loadDataWithBaseURL("file:///android_asset/", htmlContent, "text/html","UTF-8", null);
    		}
    	});
    }
    
}
