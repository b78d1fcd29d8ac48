/*
 * Runs the client side of a Bluetooth link: start() launches a ConnectThread, which calls back
 * into connected() or onConnectFailed(). All public methods synchronize on this object, so those
 * callbacks and stop() do not race over the two thread fields.
 */
package biz.dalvetix.unity.bluetoothmediator;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import biz.dalvetix.unity.bluetoothmediator.unity.UnityMessenger;

final class BluetoothClient {
	public final MediatorListener mediator;
	private ConnectThread connectThread;
	private BluetoothConnection connectedThread;
	
	BluetoothClient(MediatorListener mediator) {
        this.mediator = mediator;
    }
	
	public synchronized void start() {
		if (BluetoothMediator.isVerboseLog()) BluetoothDeviceUtils.logByObject("Client - Starting", this);
		
		// Cancel any thread attempting to make a connection
		if (connectThread != null)
		{
			// Cancelling first keeps at most one connect attempt alive when start() is called
			// again.
			connectThread.cancel();
			connectThread = null;
		}
		
		// Start the thread that connects to the server
		if (connectThread == null)
		{
			connectThread = new ConnectThread(this);
		    connectThread.start();
		}
	}
	
	public synchronized void stop() {
		if (connectThread != null)
			connectThread.interrupt();
		
		if (connectedThread != null)
		{
			connectedThread.cancel();
			connectedThread = null;
		}
	}
	
	public synchronized void onConnectFailed(BluetoothDevice device) {
		UnityMessenger.sendUnityMessage("onBluetoothConnectToServerFailed", BluetoothDeviceUtils.describeDevice(device));
		
		// A failed connect ends the session, handing control back to the mediator.
		mediator.onMediatorStopped();
	}

	public synchronized void connected(BluetoothSocket mmSocket, BluetoothDevice serverDevice) {
		// Start the thread to manage the connection and perform transmissions
		connectedThread = new ClientConnection(this, mmSocket, serverDevice, mediator.getSettings().uuid, mediator.getSettings().port);

		// Only a connection reporting isRunning() is prepared and started, but Unity is notified
		// below either way.
		if (connectedThread.isRunning()) {
			connectedThread.prepare();
	        connectedThread.start();
		}
		
        UnityMessenger.sendUnityMessage("onBluetoothConnectedToServer", BluetoothDeviceUtils.describeDevice(serverDevice));
    }
}
