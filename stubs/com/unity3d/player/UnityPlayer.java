// Stand-in for Unity's com.unity3d.player.UnityPlayer, not Unity itself: Unity is the host and brings the
// real class, so this one is left out of the jar. It holds only what the plug-ins use, and logs each
// message that they send to Unity as one line under the tag "Unity": "object.method(message)".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "Unity";

    /** Set by the player activity when it is created. */
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        // This stub only logs the call, whereas Unity invokes the method on the named GameObject.
        Log.i(TAG, gameObject + "." + methodName + "(" + message + ")");
    }
}
