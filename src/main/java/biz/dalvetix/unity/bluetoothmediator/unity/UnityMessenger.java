package biz.dalvetix.unity.bluetoothmediator.unity;

import biz.dalvetix.unity.bluetoothmediator.BluetoothDeviceUtils;
import biz.dalvetix.unity.bluetoothmediator.BluetoothMediator;

import com.unity3d.player.UnityPlayer;

public class UnityMessenger 
{
    /**
     * The presence probe runs once per process, and its result is cached in these two statics.
     */
    private static boolean unityChecked = false;
    private static boolean unityPresent = false;

    /**
     * Delivers the event to the Unity object "BluetoothMultiplayerAndroidManager". When Unity
     * classes are absent, it does nothing.
     */
    public static void sendUnityMessage(String eventName, String eventData)
    {
        // Now let's give Unity the baton...
        if (! unityChecked)
        {
            // Try to make a Unity call, just to get a NoClassDefFoundError if we can't and set boolean appropriately.
            try { unityPresent = true; UnityPlayer.UnitySendMessage("", "", ""); }
            catch (NoClassDefFoundError e) { unityPresent = false; }
            if (BluetoothMediator.isVerboseLog()) 
                BluetoothDeviceUtils.logByClass("Unity presence: " + (unityPresent ? "True" : "False"), UnityMessenger.class);
            // Set after the probe, so a NoClassDefFoundError is provoked at most once.
            unityChecked = true;
        }

        if (unityPresent)
        {
            if (BluetoothMediator.isVerboseLog()) 
            	BluetoothDeviceUtils.logByClass("Interop - Call event '" + eventName + "'", UnityMessenger.class);
            // Forward the event to the Unity manager object.
            UnityPlayer.UnitySendMessage("BluetoothMultiplayerAndroidManager", eventName, eventData);
        }
    }
}
