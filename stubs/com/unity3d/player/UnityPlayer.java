// Stand-in for the Unity engine's UnityPlayer, which the game's app provides on a device.
// It only logs each message that the plug-in sends to Unity.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", "UnitySendMessage(" + gameObject + ", " + methodName + ", " + message + ")");
    }
}
