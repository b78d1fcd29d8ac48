/*
 * Overrides the screen brightness of Unity's current activity window on the UI thread, ignoring
 * failures there.
 */
package com.lansania.screenbrightness;

import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

public class ScreenBrightnessUtils {

    public static void SetAppBrightness(final float brightness) {
        // Values outside -1 to 1 are dropped. A negative value means the user's preferred
        // brightness, and 0 to 1 runs from dark to full, so 0.5 is half.
        if (brightness < -1f || brightness > 1f) {
            return;
        }

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try{
                    Window window = UnityPlayer.currentActivity.getWindow();
                    WindowManager.LayoutParams layoutParams = window.getAttributes();
                    layoutParams.screenBrightness = brightness;
                    window.setAttributes(layoutParams);
                } catch (Exception ignored){}
            }
        });
    }
}
