/*
 * Holds the settings and at most one BluetoothServer or BluetoothClient, and registers a
 * DiscoveryReceiver on Unity's current activity so that scan events can reach Unity. startServer
 * and startClient refuse while Bluetooth is off or either role is set. stop clears both fields
 * through onMediatorStopped before it ends the old objects, so a new start can follow at once. The
 * adapter and the verbose flag are static and are read by the other classes of the package.
 */
package biz.dalvetix.unity.bluetoothmediator;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;

import biz.dalvetix.unity.bluetoothmediator.unity.UnityMessenger;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Unity's entry point. Unity's own UDP networking on each device talks to the loopback, and the
 * mediator carries its datagrams over an RFCOMM link: a server relays each Bluetooth client to
 * Unity's server port, a client relays Unity's client to a server device. One server or one client
 * runs at a time.
 */
public final class BluetoothMediator implements MediatorListener {
	/**
	 * Set by the constructor from the default adapter, which is null on a device without
	 * Bluetooth; isBluetoothAvailable checks for that.
	 */
	static BluetoothAdapter bluetoothAdapter;
	private static boolean verboseLog;

	Set<BluetoothDevice> bondedDevices = new LinkedHashSet<BluetoothDevice>();
	Set<BluetoothDevice> seenDevices = new LinkedHashSet<BluetoothDevice>();
	Set<BluetoothDevice> foundDevices = new LinkedHashSet<BluetoothDevice>();

	private final MediatorSettings settings = new MediatorSettings();
	/**
	 * Volatile so that a change made on one thread, such as the clearing in onMediatorStopped, is
	 * seen by Unity's calls on another thread.
	 */
	volatile BluetoothClient client;
	volatile BluetoothServer server;

	/**
	 * @param uuid the service UUID of the RFCOMM link, the same on every device
	 * @param port Unity's UDP port: the server's on the server device, the one its client connects
	 *             to on the client device
	 */
	public BluetoothMediator(String uuid, int port) {
		settings.uuid = uuid;
		settings.port = port;
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		UnityPlayer.currentActivity.registerReceiver(new DiscoveryReceiver(this), filter);
	}

	public static boolean isVerboseLog() {
		return verboseLog;
	}

	public static void setVerboseLog(boolean isVerboseLog) {
		verboseLog = isVerboseLog;
	}

	public boolean isBluetoothAvailable() {
		return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
	}

	/** False while Bluetooth is unavailable, a server or client runs, or the server can't listen. */
	public boolean startServer() {
		if (!isBluetoothAvailable() || client != null || server != null) return false;
		try {
			// Building the server opens the listening socket, so a failure here returns false and
			// leaves server null.
			server = new BluetoothServer(this);
		} catch (IOException e) {
			if (isVerboseLog()) BluetoothDeviceUtils.logByObject("Server - Can't listen: " + e, this);
			return false;
		}
		server.start();
		return true;
	}

	/** False while Bluetooth is unavailable or a server or client runs. */
	public boolean startClient(String serverAddress) {
		if (!isBluetoothAvailable() || client != null || server != null) return false;
		// ConnectThread reads the address from these shared settings, so it must be set before the
		// client starts.
		settings.address = serverAddress;
		client = new BluetoothClient(this);
		client.start();
		return true;
	}

	public boolean startDiscovery() {
		// Also false when the adapter refuses to start a scan.
		return isBluetoothAvailable() && bluetoothAdapter.startDiscovery();
	}

	/** Ends the server or client and their links. */
	public void stop() {
		BluetoothClient stoppingClient = client;
		BluetoothServer stoppingServer = server;
		// The fields are cleared first and the old objects are ended through the local copies, so
		// stop still works if another thread has already cleared the fields.
		onMediatorStopped();
		if (stoppingClient != null) stoppingClient.stop();
		if (stoppingServer != null) stoppingServer.stopServer();
	}

	void onDiscoveryFinished() {
		UnityMessenger.sendUnityMessage("onBluetoothDiscoveryFinished", "1");
	}

	@Override
	public MediatorSettings getSettings() {
		return settings;
	}

	@Override
	public void onMediatorStopped() {
		client = null;
		server = null;
	}
}
