// Stand-in for the Unity engine's UnityPlayer (the engine is not part of this build): it only logs
// what the named game object would receive.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String LOG_TAG = "UnityPlayer";

    public static void UnitySendMessage(String gameObjectName, String methodName, String message) {
        Log.i(LOG_TAG, String.format("%s.%s(%s)", gameObjectName, methodName, message));
    }
}
