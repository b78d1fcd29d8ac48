/*
 * Server-side connection whose cancel() also reports the closed device to the owning
 * BluetoothServer and prints, rather than rethrows, any error from that callback.
 */
package biz.dalvetix.unity.bluetoothmediator;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

final class ServerConnection extends BluetoothConnection {

	private BluetoothServer server;
	
	public ServerConnection(BluetoothServer server, BluetoothSocket socket, BluetoothDevice device, String uuid, int port) {
		// The port goes in the fourth argument and 0 in the fifth, the reverse of
		// ClientConnection.
		super(socket, device, uuid, port, 0);
		this.server = server;
	}

	@Override
	public final void cancel() {
		super.cancel();
		
		try {
			this.server.onConnectionClosed(this.device);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
