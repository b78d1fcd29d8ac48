/*
 * Asks for Wi-Fi to be turned on: from API 29 by opening the system Wi-Fi panel for the user to
 * act on, and below that by enabling it directly through WifiManager.
 */
package com.lansania.wifiutils;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

public class WifiUtils {
    public static void EnableWifiTest() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent panelIntent = new Intent(Settings.Panel.ACTION_WIFI);
            // NEW_TASK is needed because the activity is started from the application context, not
            // from an activity.
            panelIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            UnityPlayer.currentActivity.getApplicationContext().startActivity(panelIntent);
        } else {
            WifiManager wifiManager = (WifiManager)UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiManager.setWifiEnabled(true);
        }
    }

}
