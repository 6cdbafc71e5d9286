/*
 * Looks up a resource id by type and name through OLInterstitialActivity.getResourceIdByName,
 * passing this class's package name so the lookup stays in this package.
 */
package com.norratia.android;

import com.ralnevan.ww.a1933.Super_Battle_Tactics_Android.OLInterstitialActivity;

/**
 * Resource lookup for this package's controls.
 */
public final class Norratia {

    /**
     * The id of a resource in this package's R, 0 when there is none.
     */
    public static int getResourceIdByName(String type, String name) {
        return OLInterstitialActivity.getResourceIdByName(Norratia.class.getPackage().getName(), type, name);
    }
}
