/*
 * Stand-in for the Unity engine's UnityPlayer: the engine is not here, so a message that the
 * plug-in sends to a Unity object is logged under the tag "Unity".
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
