/*
 * Opens an RFCOMM listening socket through BT_Plugin's shared adapter. When run, it accepts one
 * client, tells Unity, and hands the socket to a new BT_ConnectManager stored in BT_Plugin. cancel
 * closes the listening socket, which ends a pending accept, and clears BT_Plugin.bt_server.
 */
package com.PribeVel.BtForUnityAndroid;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.UUID;

public class BT_Server extends Thread {
	private static final String TAG = "ExampleVendor.BT_Server";

	public final BluetoothServerSocket mmServerSocket;

	/**
	 * On IOException the error is only logged, and run ends at once.
	 */
	public BT_Server(String name, String MY_UUID)
	{
		BluetoothServerSocket tmp = null;
		try
		{
			tmp = BT_Plugin.mBluetoothAdapter.listenUsingRfcommWithServiceRecord(name, UUID.fromString(MY_UUID));
		}
		catch (IOException e)
		{
			Log.e(TAG, "Socket's listen() method failed", e);
		}
		mmServerSocket = tmp;
	}

	@Override
	public void run() {
		if(mmServerSocket == null) return;

		BluetoothSocket socket;
		try
		{
			// Blocks until one client connects, or until cancel closes the server socket.
			socket = mmServerSocket.accept();
		}
		catch (IOException e)
		{
			Log.e(TAG, "Socket's accept() method failed", e);
			return;
		}

		UnityPlayer.UnitySendMessage("BluetoothForAndroid", "DeviceConnected", "");
		// From here the socket belongs to the connect manager, which closes it in its own cancel.
		BT_Plugin.bt_connectManager = new BT_ConnectManager(socket);
		BT_Plugin.bt_connectManager.start();
		// Set only after the connect manager has started, so code that waits on isConnected finds
		// bt_connectManager already in place.
		BT_Plugin.isConnected = true;
	}

	public void cancel() {
		try {
			if(mmServerSocket != null)
				mmServerSocket.close();
		} catch (IOException e) {
			Log.e(TAG, "Could not close the server socket", e);
		}
		// Clearing the server lets BT_Plugin accept a new server or connect request.
		BT_Plugin.bt_server = null;
	}
}
