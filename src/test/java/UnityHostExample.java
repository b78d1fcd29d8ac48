/*
 * Drives the plug-ins in the order a Unity script would. It launches the proxy and player
 * activities and calls the utility plug-ins. It then runs a BT_Plugin server that a shadow peer
 * connects to, writes to the link and disconnects, and finally runs a BluetoothMediator scan.
 * Messages to Unity are read back at the end from the log under UnityPlayer.TAG.
 */
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import biz.dalvetix.unity.bluetoothmediator.BluetoothMediator;
import biz.dalvetix.unity.bluetoothmediator.player.BluetoothUnityPlayerNativeActivity;
import biz.dalvetix.unity.bluetoothmediator.player.BluetoothUnityPlayerProxyActivity;

import com.PribeVel.BtForUnityAndroid.BT_Plugin;
import com.lansania.androidutils.AndroidUtils;
import com.lansania.navigationbar.NavigationBarUtils;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays Unity's part on Robolectric's Android, launching the app and calling the
 * plug-ins as a Unity script would, then prints every message that they sent to Unity.
 * Run: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        // The launcher hands over to the Unity player, which becomes UnityPlayer.currentActivity.
        BluetoothUnityPlayerProxyActivity launcher = Robolectric.buildActivity(BluetoothUnityPlayerProxyActivity.class).setup().get();
        Intent player = shadowOf(launcher).getNextStartedActivity();
        // Building the player from the started intent makes it the current activity, which later
        // plug-in calls use to register their receivers.
        Robolectric.buildActivity(BluetoothUnityPlayerNativeActivity.class, player).setup();
        System.out.println("Unity player: " + UnityPlayer.currentActivity.getClass().getName());

        AndroidUtils.GetInstallationDate();
        // The path does not exist and the result is ignored; the call only has to return without
        // throwing for the run to go on.
        AndroidUtils.GetImageOrientationFromExif("/sdcard/DCIM/missing.jpg");
        System.out.println("NavigationBarUtils.GetApiNumber() = " + NavigationBarUtils.GetApiNumber());

        // This device's Bluetooth is on; a peer connects to the server that Unity creates.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // BT_Plugin creates a server only while the adapter is enabled.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice peer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(peer).setName("Peer");
        BT_Plugin.Initialize();
        BT_Plugin.btPlugin.CreateServer("00001101-0000-1000-8000-00805f9b34fb");
        // deviceConnected makes the pending accept in BT_Server return a socket for the peer.
        // isConnected is set on that thread after the connect manager starts, so the loop below
        // waits before writing.
        shadowOf(BT_Plugin.bt_server.mmServerSocket).deviceConnected(peer);
        while (!BT_Plugin.isConnected) Thread.sleep(10);
        BT_Plugin.btPlugin.WriteMessage("hello".getBytes("UTF-8"));
        BT_Plugin.btPlugin.Disconnect();
        BT_Plugin.btPlugin.StopServer();

        // The mediator, set up for Unity's UDP port 7777, looks for devices; the system reports the peer.
        BluetoothMediator mediator = new BluetoothMediator("8ce255c0-200a-11e0-ac64-0800200c9a66", 7777);
        mediator.startDiscovery();
        // The scan events are broadcast by hand to the receiver that the mediator registered in
        // its constructor.
        UnityPlayer.currentActivity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        UnityPlayer.currentActivity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, peer));
        UnityPlayer.currentActivity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Broadcasts are delivered on the main looper, and idling it runs the receiver before
        // stop.
        shadowOf(Looper.getMainLooper()).idle();
        mediator.stop();

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            System.out.println("UnitySendMessage " + item.msg);
        }
    }
}
