package biz.dalvetix.unity.bluetoothmediator.player;

import com.unity3d.player.UnityPlayerNativeActivity;

/**
 * The Unity player activity that BluetoothUnityPlayerProxyActivity opens.
 */
public class BluetoothUnityPlayerNativeActivity extends UnityPlayerNativeActivity
{
}
