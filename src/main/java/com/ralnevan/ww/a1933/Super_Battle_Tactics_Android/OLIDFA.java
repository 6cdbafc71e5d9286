/*
 * Fetches the device's advertising id from Google Play services on a background thread and keeps
 * it in one shared OLIDFA instance. It can pass that id to a Unity object through
 * UnitySendMessage. fetchIDFA and fetchAAID both set the activity first, because loading uses the
 * application context taken from it. fetchAAID sends a cached id at once. If no id is cached, it
 * stores the callback target and starts a load, and the loading thread sends the id when it
 * arrives.
 */
package com.ralnevan.ww.a1933.Super_Battle_Tactics_Android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

/**
 * Fetch the users IDFA
 */

public class OLIDFA {
    static final String TAG = OLIDFA.class.getName();
    private Context _context;
    private Activity _activity;
    /**
     * Null until a lookup succeeds, so IDFA() and getIDFA() return null before then or after a
     * failed lookup.
     */
    private String _idfa;
    /**
     * Unity object and method names; the loading thread reports only when both are set. They stay
     * set, so any later successful load also reports to them.
     */
    private String _callbackObject;
    private String _callbackMethod;

    private static OLIDFA _instance = null;

    public static OLIDFA Instance() {
        if (_instance == null) {
            synchronized (TAG) {
                _instance = new OLIDFA();
            }
        }
        return _instance;
    }

    public String getIDFA() {
        return _idfa;
    }

    protected void setActivity(final Activity activity)
    {
        _activity = activity;
        // The lookup uses the application context set here, so this must run before loadIDFA.
        _context = _activity.getApplicationContext();
    }

    protected void setCallbackObject(final String callbackObject)
    {
        _callbackObject = callbackObject;
    }

    protected void setCallbackMethod(final String callbackMethod)
    {
        _callbackMethod = callbackMethod;
    }

    public static String IDFA()
    {
        return OLIDFA.Instance().getIDFA();
    }

    public static void fetchIDFA(final Activity activity)
    {
            Log.i(TAG, "fetchIDFA");
        OLIDFA olidfa = OLIDFA.Instance();
        olidfa.setActivity(activity);
        olidfa.loadIDFA();
    }

    void loadIDFA() {

        // No new lookup starts once an id is known, while a failed lookup leaves it null so a
        // later call tries again.
        if (_idfa == null) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    Log.i(TAG, "Getting IDFA");
                    AdvertisingIdClient.Info adInfo;
                    try {
                        // This call blocks until Play services answers, which is why it runs on
                        // its own thread.
                        adInfo = AdvertisingIdClient.getAdvertisingIdInfo(_context);
                        _idfa = adInfo.getId();
                        Log.i(TAG, "Got IDFA: " + _idfa);

                        if ((_callbackObject != null) && (_callbackMethod != null)) {

                            try {
                                // Unity errors are logged and not rethrown, so the stored id is
                                // kept.
                                UnityPlayer.UnitySendMessage(_callbackObject, _callbackMethod, _idfa);
                            } catch(Throwable e) {
                                Log.e(TAG, "Error sending message to Unity: " + e.getMessage(), e);
                            }
                        }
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

    public static void fetchAAID(final Activity activity, final String callbackObject, final String callbackMethod)
    {
        Log.i(TAG, "fetchAAID");
        OLIDFA olidfa = OLIDFA.Instance();
        olidfa.setActivity(activity);

        if (olidfa.getIDFA() == null) {
            olidfa.setCallbackObject(callbackObject);
            olidfa.setCallbackMethod(callbackMethod);
            olidfa.loadIDFA();
        } else {
            try {
                // The callback passed in is used directly here and is not stored.
                UnityPlayer.UnitySendMessage(callbackObject, callbackMethod, olidfa.getIDFA());
            } catch(Throwable e) {
                Log.e(TAG, "Error sending message to Unity: " + e.getMessage(), e);
            }
        }
    }
}
