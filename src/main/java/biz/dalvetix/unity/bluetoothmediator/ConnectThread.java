/*
 * Makes one RFCOMM connect attempt off Unity's thread. It looks the device up by the settings'
 * address and connects with the settings' UUID. It then hands the socket to the client's
 * connected, or closes it and calls onConnectFailed.
 */
package biz.dalvetix.unity.bluetoothmediator;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * Connects the client to the server address of the settings.
 */
final class ConnectThread extends Thread {
	private final BluetoothClient client;
	private BluetoothSocket socket;

	ConnectThread(BluetoothClient client) {
		this.client = client;
	}

	@Override
	public void run() {
		// An ongoing scan slows RFCOMM connects.
		BluetoothMediator.bluetoothAdapter.cancelDiscovery();

		MediatorSettings settings = client.mediator.getSettings();
		BluetoothDevice device = BluetoothMediator.bluetoothAdapter.getRemoteDevice(settings.address);
		try {
			socket = device.createRfcommSocketToServiceRecord(UUID.fromString(settings.uuid));
			socket.connect();
		} catch (IOException e) {
			if (BluetoothMediator.isVerboseLog()) BluetoothDeviceUtils.logByObject("Client - Connect failed: " + e, this);
			// Closes the half-opened socket before the client hears of the failure.
			cancel();
			client.onConnectFailed(device);
			return;
		}
		client.connected(socket, device);
	}

	public void cancel() {
		try {
			if (socket != null) socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
