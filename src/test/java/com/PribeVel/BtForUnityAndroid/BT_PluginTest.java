/*
 * Exercises BT_Plugin through its static instance against Robolectric's shadow adapter, with a
 * peer device that either connects to the plugin's server or is the target of its client. setUp
 * resets every static and calls Initialize, and tearDown disconnects and stops the server so that
 * no link thread outlives a test. Messages to Unity's object are read back through UnityMessages.
 */
package com.PribeVel.BtForUnityAndroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityMessages;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.UUID;

/** Jobs 10 to 17: the Bluetooth link plugin, through BT_Plugin.Initialize() and BT_Plugin.btPlugin. */
@RunWith(RobolectricTestRunner.class)
public class BT_PluginTest {
    private static final String UNITY = "BluetoothForAndroid";
    private static final String APP_UUID = "00001101-0000-1000-8000-00805f9b34fb";

    private Activity activity;
    private BluetoothAdapter adapter;
    private BT_Plugin plugin;
    private BluetoothDevice peer;

    @Before
    public void setUp() {
        // The plugin keeps its state in statics, which outlive a test.
        BT_Plugin.mBluetoothAdapter = null;
        BT_Plugin.btPlugin = null;
        BT_Plugin.bt_server = null;
        BT_Plugin.bt_connectManager = null;
        BT_Plugin.isConnected = false;
        BT_Plugin.attemptConnectToServer = false;
        BT_Plugin.bufferData.clear();

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        peer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(peer).setName("Peer");

        // Initialize sets the static btPlugin, the one instance that every call goes through.
        BT_Plugin.Initialize();
        plugin = BT_Plugin.btPlugin;
    }

    @After
    public void tearDown() {
        plugin.Disconnect();
        plugin.StopServer();
    }

    /**
     * Turning the adapter off tears down the server and the link, and sends DeviceDisconnected
     * before BtAdapterDisabled. An ACL disconnect of the peer clears only the connect manager.
     */
    @Test
    public void adapterStateReachesUnityAndTurningOffOrAnAclDisconnectTearsTheLinkDown() throws Exception {
        broadcastState(BluetoothAdapter.STATE_ON);
        assertEquals(Collections.singletonList("BtAdapterEnabled()"), UnityMessages.sentTo(UNITY));

        connectThroughServer();
        broadcastState(BluetoothAdapter.STATE_TURNING_OFF);

        assertNull(BT_Plugin.bt_server);
        assertFalse(BT_Plugin.isConnected);
        assertEquals(Arrays.asList("BtAdapterEnabled()", "DeviceConnected()", "DeviceDisconnected()", "BtAdapterDisabled()"),
                UnityMessages.sentTo(UNITY));

        // Connecting again adds DeviceConnected as the fifth message, at index 4, so the
        // disconnect lands at index 5.
        connectThroughServer();
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, peer));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(BT_Plugin.bt_connectManager);
        assertEquals("DeviceDisconnected()", UnityMessages.sentTo(UNITY).get(5));
    }

    @Test
    public void enableAsksTheSystemAndDisableTurnsTheAdapterOff() {
        assertTrue(plugin.IsEnabled());
        plugin.EnableBT();
        // While the adapter is on, EnableBT opens no request.
        assertNull(shadowOf(activity).getNextStartedActivity());

        plugin.DisableBT();
        assertFalse(plugin.IsEnabled());
        plugin.EnableBT();
        // With the adapter off, EnableBT asks the system through the enable-request activity.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void serverAcceptsAClientAndBytesCrossTheLinkBothWays() throws Exception {
        BluetoothSocket socket = connectThroughServer();

        plugin.WriteMessage(new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, read(shadowOf(socket).getOutputStreamSink(), 3));

        // Bytes fed into the socket are buffered by the plugin, which sends NewInputData.
        // GetInputData returns them once, then null when the buffer is empty.
        shadowOf(socket).getInputStreamFeeder().write(new byte[] {4, 5});
        UnityMessages.await(UNITY, "NewInputData()");
        assertArrayEquals(new byte[] {4, 5}, plugin.GetInputData());
        assertNull(plugin.GetInputData());
    }

    /**
     * CreateServer does nothing while a server exists or while the adapter is off, and StopServer
     * clears bt_server.
     */
    @Test
    public void serverIsCreatedOnceAndOnlyWhileTheAdapterIsOn() {
        plugin.CreateServer(APP_UUID);
        BT_Server server = BT_Plugin.bt_server;
        plugin.CreateServer(APP_UUID);
        assertSame(server, BT_Plugin.bt_server);

        plugin.StopServer();
        assertNull(BT_Plugin.bt_server);

        shadowOf(adapter).setEnabled(false);
        plugin.CreateServer(APP_UUID);
        assertNull(BT_Plugin.bt_server);
    }

    @Test
    public void stoppedServerLetsAClientStart() throws Exception {
        plugin.CreateServer(APP_UUID);
        // Refused while a server exists, whether or not the peer is bonded, and Unity hears
        // nothing.
        plugin.ConnectToServerByAddress(new String[] {APP_UUID, peer.getAddress()});
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Collections.singleton(peer)));
        plugin.ConnectToServerByAddress(new String[] {APP_UUID, peer.getAddress()});
        assertEquals(Collections.emptyList(), UnityMessages.sentTo(UNITY));

        plugin.StopServer();
        // After StopServer the same call tries the bonded peer and connects.
        plugin.ConnectToServerByAddress(new String[] {APP_UUID, peer.getAddress()});

        awaitLink();
        assertEquals(Arrays.asList("AttemptConnectToServer()", "DeviceConnected()"), UnityMessages.sentTo(UNITY));
    }

    @Test
    public void pickedDeviceIsToldToUnityAndConnected() throws Exception {
        // ConnectToServer opens the system device picker instead of connecting.
        plugin.ConnectToServer(APP_UUID);
        assertEquals("android.bluetooth.devicepicker.action.LAUNCH", shadowOf(activity).getNextStartedActivity().getAction());
        // The picker was closed without a choice and is opened again: one selection starts one client.
        plugin.ConnectToServer(APP_UUID);

        // The selection arrives as a broadcast, and idling the main looper delivers it to the
        // plugin's receiver.
        activity.sendBroadcast(new Intent("android.bluetooth.devicepicker.action.DEVICE_SELECTED").putExtra(BluetoothDevice.EXTRA_DEVICE, peer));
        shadowOf(Looper.getMainLooper()).idle();

        UnityMessages.await(UNITY, "DeviceConnected()");
        // DeviceSelected carries the name and the address joined by a comma. One connect attempt
        // follows, even though the picker was opened twice.
        assertEquals(Arrays.asList("DeviceSelected(Peer,00:11:22:33:44:55)", "AttemptConnectToServer()", "DeviceConnected()"),
                UnityMessages.sentTo(UNITY));
    }

    @Test
    public void pickerSelectionWithoutADeviceFailsAndLetsANewConnectBegin() throws Exception {
        plugin.ConnectToServer(APP_UUID);
        // A selection without a device extra fails the attempt at once.
        activity.sendBroadcast(new Intent("android.bluetooth.devicepicker.action.DEVICE_SELECTED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("AttemptConnectToServer()", "FailConnectToServer()"), UnityMessages.sentTo(UNITY));

        // attemptConnectToServer is cleared on another thread, so the test polls for up to about
        // five seconds before the picker may open again.
        for (int i = 0; i < 500 && BT_Plugin.attemptConnectToServer; i++) Thread.sleep(10);
        // Drops the first picker intent so that the next check sees the new one.
        shadowOf(activity).clearNextStartedActivities();
        plugin.ConnectToServer(APP_UUID);
        assertEquals("android.bluetooth.devicepicker.action.LAUNCH", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void clientGivesUpAfterTwoFailedTries() throws Exception {
        // A closed socket fails to connect.
        peer.createRfcommSocketToServiceRecord(UUID.fromString(APP_UUID)).close();
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Collections.singleton(peer)));

        // The same method takes the UUID and the address either as two arguments or as one array.
        plugin.ConnectToServerByAddress(APP_UUID, peer.getAddress());

        UnityMessages.await(UNITY, "FailConnectToServer()");
        assertEquals(Arrays.asList("AttemptConnectToServer()", "FailConnectToServer()"), UnityMessages.sentTo(UNITY));
        assertFalse(BT_Plugin.isConnected);
    }

    @Test
    public void disconnectTellsUnityOnceAndResetsTheState() throws Exception {
        connectThroughServer();

        // The second call finds no link and sends nothing more.
        plugin.Disconnect();
        plugin.Disconnect();

        assertEquals(Arrays.asList("DeviceConnected()", "DeviceDisconnected()"), UnityMessages.sentTo(UNITY));
        assertFalse(BT_Plugin.isConnected);
        assertNull(BT_Plugin.bt_connectManager);
    }

    @Test
    public void bondedDevicesComeAsFlatNameAddressPairs() {
        // With no bonded devices the result is one none pair, not an empty array.
        assertArrayEquals(new String[] {"none", "none"}, plugin.GetBondedDevices());

        BluetoothDevice unnamed = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(peer, unnamed)));

        // The unnamed device is listed as noName and noAddress.
        assertArrayEquals(new String[] {"Peer", "00:11:22:33:44:55", "noName", "noAddress"}, plugin.GetBondedDevices());
    }

    /** Creates a server, lets the peer connect to it, and returns the accepted socket. */
    private BluetoothSocket connectThroughServer() throws Exception {
        plugin.CreateServer(APP_UUID);
        // deviceConnected makes the server's pending accept return this socket.
        BluetoothSocket socket = shadowOf(BT_Plugin.bt_server.mmServerSocket).deviceConnected(peer);
        awaitLink();
        return socket;
    }

    private static void awaitLink() throws InterruptedException {
        UnityMessages.await(UNITY, "DeviceConnected()");
        // BT_Server sends DeviceConnected before it sets isConnected, so the flag is polled for up
        // to about five seconds.
        for (int i = 0; i < 500 && !BT_Plugin.isConnected; i++) Thread.sleep(10);
        assertTrue(BT_Plugin.isConnected);
    }

    private void broadcastState(int state) {
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] read(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        // A read may return fewer bytes than asked, so it loops until all length bytes are in.
        for (int n = 0; n < length; ) n += in.read(data, n, length - n);
        return data;
    }
}
