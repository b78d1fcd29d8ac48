// Stand-in for Unity's com.unity3d.player.UnityPlayerNativeActivity, not Unity itself: an Activity that
// makes itself UnityPlayer.currentActivity when created, as Unity's player does. Left out of the jar.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerNativeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unity's version also creates the player and its view.
        UnityPlayer.currentActivity = this;
    }
}
