/*
 * Bridges one RFCOMM socket to a UDP socket on the loopback. run reads length-prefixed packets off
 * the link and has the UdpThread send each one as a datagram, while onDataReceived frames each
 * datagram from Unity and writes it to the link. The constructor opens both sides and sets running
 * only if all of them open, so callers check isRunning before calling prepare and start. A failure
 * on either side goes through drop, and cancel closes both sockets, which ends the read loop.
 */
package biz.dalvetix.unity.bluetoothmediator;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import biz.dalvetix.unity.bluetoothmediator.udp.UdpListener;
import biz.dalvetix.unity.bluetoothmediator.udp.UdpThread;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 * Relays one RFCOMM link to Unity's UDP networking on the loopback. A datagram from Unity goes over
 * the link as one packet, its length as a 4-byte int before its bytes; a packet from the link goes
 * to Unity as one datagram.
 */
abstract class BluetoothConnection extends Thread implements UdpListener {
	protected final BluetoothDevice device;
	private final BluetoothSocket socket;
	private final UdpThread udpThread;
	private DataInputStream inStream;
	private OutputStream outStream;
	private boolean running;
	/**
	 * Set before the sockets close, so drop treats the connection as ended when the read loop's
	 * blocked read then throws.
	 */
	private volatile boolean cancelled;

	/**
	 * Datagrams go to sendPort and are received on bindPort (0: any free port) of the loopback.
	 */
	BluetoothConnection(BluetoothSocket socket, BluetoothDevice device, String uuid, int sendPort, int bindPort) {
		this.socket = socket;
		this.device = device;
		udpThread = new UdpThread(this, "127.0.0.1", sendPort, 0);
		try {
			inStream = new DataInputStream(socket.getInputStream());
			outStream = socket.getOutputStream();
			udpThread.remoteAddress = InetAddress.getByName(udpThread.host);
			udpThread.socket = new DatagramSocket(bindPort, udpThread.remoteAddress);
			running = true;
		} catch (IOException e) {
			if (BluetoothMediator.isVerboseLog()) BluetoothDeviceUtils.logByObject("Connection - Can't open: " + e, this);
		}
	}

	/** False when the Bluetooth streams or the UDP socket could not be opened. */
	public boolean isRunning() {
		return running;
	}

	/** Starts receiving Unity's datagrams. */
	public void prepare() {
		udpThread.start();
	}

	/** Reads packets from the link until it drops or is cancelled. */
	@Override
	public void run() {
		try {
			while (!cancelled) {
				// The 4-byte big-endian length comes first, and readFully then waits for every
				// byte, so a packet that the link splits still arrives whole.
				byte[] data = new byte[inStream.readInt()];
				inStream.readFully(data);
				udpThread.sendData(data, data.length);
			}
		} catch (IOException e) {
			drop();
		}
	}

	@Override
	public void onDataReceived(byte[] data, int length, int port) {
		// Replies go to the port that Unity sends from.
		udpThread.setPort(port);
		try {
			// For length 3 this writes 7 bytes: 0 0 0 3, then the data. Copying into a new buffer
			// matters because the listener's array is reused for the next datagram.
			outStream.write(ByteBuffer.allocate(4 + length).putInt(length).put(data, 0, length).array());
		} catch (IOException e) {
			drop();
		}
	}

	@Override
	public void onClosed() {
		drop();
	}

	/** A link or socket that failed ends the connection once. */
	private synchronized void drop() {
		if (!cancelled) cancel();
	}

	/** Closes the UDP socket, without raising onClosed, and the link. */
	public void cancel() {
		cancelled = true;
		udpThread.closeSocket(false);
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
