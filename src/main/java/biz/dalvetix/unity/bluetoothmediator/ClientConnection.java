/*
 * Client-side connection that, when cancelled, also tells Unity about the disconnect and stops the
 * mediator through its owning BluetoothClient.
 */
package biz.dalvetix.unity.bluetoothmediator;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import biz.dalvetix.unity.bluetoothmediator.unity.UnityMessenger;

final class ClientConnection extends BluetoothConnection {
	
	private BluetoothClient client;
	
	public ClientConnection(BluetoothClient client, BluetoothSocket socket, BluetoothDevice device, String uuid, int port) {
		// Passes 0 as the fourth argument and the port as the fifth, the reverse of
		// ServerConnection.
		super(socket, device, uuid, 0, port);
		this.client = client;		
	}
	
	@Override
	public final void cancel() {
		super.cancel();
		
		// Errors are printed, so they never escape cancel() after super.cancel() has run.
		try {
			UnityMessenger.sendUnityMessage("onBluetoothDisconnectedFromServer", BluetoothDeviceUtils.describeDevice(device));
			client.mediator.onMediatorStopped();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
