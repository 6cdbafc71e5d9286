/*
 * Holds two permission names as string constants under Manifest.permission, so code can use the
 * fields instead of repeating the text.
 */
package com.draratix.android.sdk;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.ralnevan.ww.a1933.Super_Battle_Tactics_Android.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE = "com.ralnevan.ww.a1933.Super_Battle_Tactics_Android.permission.RECEIVE_ADM_MESSAGE";
    }
}
