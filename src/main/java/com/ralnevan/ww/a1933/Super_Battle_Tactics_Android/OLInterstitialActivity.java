package com.ralnevan.ww.a1933.Super_Battle_Tactics_Android;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.pribelix.android.library.OlAndroidLibrary;

/**
 * The Activity that will be in communication with the OlAndroidLibrary
 * It displays the actual Interstitial content from a WebView and contains
 * the returning logic back to OlAndroidLibrary.
 */
public class OLInterstitialActivity extends FragmentActivity {

    String mPhash;
    OLWebViewFragment mWebViewFragment;
    String _myPackageName;
    String _myAppKey;

    private String getMyPackageName() {
        if (_myPackageName == null) {
            // This class's package locates the R class used for all resource lookups; moving the
            // class breaks them.
            _myPackageName = getClass().getPackage().getName();
        }
        return _myPackageName;
    }

    private String getMyAppKey() {
        if (_myAppKey == null) {
            _myAppKey = OlAndroidLibrary.getInstance().getAppKey(getApplicationContext());
        }
        return _myAppKey;
    }



    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Resource ids are found by name at run time, so layout and view names must match exactly.
        setContentView(OLInterstitialActivity.getResourceIdByName(getMyPackageName(), "layout", "ol_interstitial_activity"));

        // Only on first creation; when restored from saved state the fragment manager brings back
        // the fragment, if it had been added.
        if (state == null) {
            String htmlContent = null;

            Bundle extras = getIntent().getExtras();
            if(extras!=null) {
                htmlContent = extras.getString("htmlContent");
                mPhash = extras.getString("pHash");
            }

            mWebViewFragment = new OLWebViewFragment();

            // The fragment adds itself to this container once its WebView has finished loading
            ViewGroup vg = (ViewGroup)findViewById(OLInterstitialActivity.getResourceIdByName(getMyPackageName(), "id", "fragment_container"));
            // The fragment adds itself to the container once its page reaches full progress.
            mWebViewFragment.preloadWebView(getLayoutInflater(), vg, htmlContent, mPhash,getSupportFragmentManager(), getMyAppKey());
        } else {
            mPhash = getIntent().getStringExtra("pHash");
            mWebViewFragment = (OLWebViewFragment) getSupportFragmentManager().findFragmentById(OLInterstitialActivity.getResourceIdByName(getMyPackageName(), "id", "fragment_container"));
        }
    }


    /**
     * Closes the interstitial once the page has finished loading and registers
     * a "Close" event with the OlAndroidLibrary.
     * <p/>
     * The loading state is read from the mIsLoadingFinished variable of the
     * OLWebViewFragment.
     *
     * @param view the button that was pressed
     */
    public void dismissInterstitial(View view) {

        // Taps are ignored until the fragment's loadingFinished has set the flag.
        if (mWebViewFragment.mIsLoadingFinished == true) {
            finish();
            OlAndroidLibrary.getInstance().registerAppEvent(this.getMyAppKey(), "Close", "", this.getBaseContext(), mPhash);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        //hide the close button until the webview is done loading.
        findViewById(OLInterstitialActivity.getResourceIdByName(getMyPackageName(), "id", "dismissInterstitialImage")).setVisibility(View.INVISIBLE);

        OlAndroidLibrary.getInstance().registerResume(this.getMyAppKey(), this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        OlAndroidLibrary.getInstance().registerPause(this.getMyAppKey(), this);
    }

    /**
     * Returns 0 when R, the nested class or the field is missing; errors are printed, not thrown.
     */
    public static int getResourceIdByName(String packageName, String className, String name) {
        int id = 0;

        try {
            Log.v("OLLib","OLInterstitial resource loader attemping to load from r class:" + packageName + ".R");
            Class rclass = Class.forName(packageName + ".R");

            Class[] classes = rclass.getClasses();
            Class desireClass = null;
            for (int i = 0; i < classes.length; i++) {
                // Nested class names look like "pkg.R$layout"; the part after "$" is compared.
                if (classes[i].getName().split("\\$")[1].equals(className)) {
                    desireClass = classes[i];
                    break;
                }
            }

            if (desireClass != null)
                id = desireClass.getField(name).getInt(desireClass);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return id;
    }
}
