/*
 * Listens with the settings' UUID and accepts clients one after another on its own thread. Each
 * accepted socket gets a ServerConnection with its own loopback port. Connections that are running
 * are kept by device so that stopServer can cancel them, and Unity is told of every accepted
 * client. Closing the server socket ends the accept loop.
 */
package biz.dalvetix.unity.bluetoothmediator;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import biz.dalvetix.unity.bluetoothmediator.unity.UnityMessenger;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Server side of the mediator. Accepts clients until stopped, and relays each to Unity's server
 * port on the loopback.
 */
final class BluetoothServer extends Thread {
	private final MediatorListener mediator;
	final BluetoothServerSocket serverSocket;
	/**
	 * Concurrent because the accept thread adds entries, onConnectionClosed may remove them from
	 * other threads, and stopServer iterates over them.
	 */
	private final Map<BluetoothDevice, ServerConnection> connections = new ConcurrentHashMap<BluetoothDevice, ServerConnection>();

	BluetoothServer(MediatorListener mediator) throws IOException {
		this.mediator = mediator;
		serverSocket = BluetoothMediator.bluetoothAdapter.listenUsingRfcommWithServiceRecord(
				"BluetoothMediator", UUID.fromString(mediator.getSettings().uuid));
	}

	@Override
	public void run() {
		MediatorSettings settings = mediator.getSettings();
		try {
			while (true) {
				BluetoothSocket socket = serverSocket.accept();
				BluetoothDevice device = socket.getRemoteDevice();
				ServerConnection connection = new ServerConnection(this, socket, device, settings.uuid, settings.port);
				// A connection whose streams or UDP socket failed is neither kept nor started, but
				// Unity is still told of the client below.
				if (connection.isRunning()) {
					connections.put(device, connection);
					connection.prepare();
					connection.start();
				}
				UnityMessenger.sendUnityMessage("onBluetoothClientConnected", BluetoothDeviceUtils.describeDevice(device));
			}
		} catch (IOException e) {
			// The server socket was closed by stopServer.
			if (BluetoothMediator.isVerboseLog()) BluetoothDeviceUtils.logByObject("Server - Stopped accepting: " + e, this);
		}
	}

	public void onConnectionClosed(BluetoothDevice device) {
		connections.remove(device);
		UnityMessenger.sendUnityMessage("onBluetoothClientDisconnected", BluetoothDeviceUtils.describeDevice(device));
	}

	public void stopServer() {
		try {
			serverSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Only connections still in the map are cancelled; ones already removed by
		// onConnectionClosed are not reported again.
		for (ServerConnection connection : connections.values())
			connection.cancel();
	}
}
