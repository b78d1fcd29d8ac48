/*
 * Runs a receive loop on a UDP socket and hands each datagram to a listener, and also sends
 * datagrams to remoteAddress and port. The caller creates and binds the public socket field and
 * sets remoteAddress before start(); otherwise run returns at once. closeSocket tears the socket
 * down, resets the flags and can notify the listener. sendData is refused unless run's loop is
 * active, because only run sets running.
 */
package biz.dalvetix.unity.bluetoothmediator.udp;

import biz.dalvetix.unity.bluetoothmediator.BluetoothMediator;
import biz.dalvetix.unity.bluetoothmediator.BluetoothDeviceUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public final class UdpThread extends Thread 
{
	private final UdpListener listener;
	public DatagramSocket socket = null;
	public String host;
	private int port;
	public int timeout;

	public InetAddress remoteAddress;

	private boolean running = false;
	public boolean closing = false;
	public boolean idle = true;
	
	public UdpThread(UdpListener listener, String host, int port, int timeout)
	{
		this.host = host;
		this.port = port;
		this.timeout = timeout;
		this.listener = listener;
	}

	@Override
	public final void run()
	{
		// Returns without notifying the listener and without setting running, so sendData stays
		// disabled.
		if (socket == null || !socket.isBound()) return;
		if (BluetoothMediator.isVerboseLog()) BluetoothDeviceUtils.logByObject("UDP - Entering run() loop", this);
		try
		{
			running = true;
			int udpPacketSize = 32 * 1024;
			// One 32 KiB buffer is reused for every packet. The array handed to the listener is
			// overwritten by the next receive, and longer datagrams are truncated to 32768 bytes.
			byte[] packetData = new byte[udpPacketSize];
			while (running && ! closing && listener != null)
			{
				DatagramPacket incomingPacket = new DatagramPacket(packetData, packetData.length);
				socket.receive(incomingPacket);
				// The length limits the listener to the valid bytes. The port is the sender's, not
				// the configured one.
				listener.onDataReceived(
						incomingPacket.getData(), 
						incomingPacket.getLength(),
						incomingPacket.getPort());
			}
		}
		// Exceptions end the loop and are suppressed here; the socket is closed unless it is already closing.
		catch (Exception e) 
		{
			if (BluetoothMediator.isVerboseLog()) BluetoothDeviceUtils.logByObject("UDP - Exited run() loop", this);
			try
			{
				// When closeSocket was called from elsewhere, it has already cleared running, so
				// the receive failure this causes does not raise onClosed a second time.
				if (running && ! closing)
				closeSocket(true);
			} catch (Exception e2) { e2.printStackTrace(); }
		} finally { running = false; }
	}
	
	public final void closeSocket(boolean raiseClosedEvent) 
	{
		// While closing is true, sendData returns false. The flag is cleared again at the end, so
		// the thread object is left idle and ready for a new socket.
		closing = true;
		if(socket != null && !socket.isClosed()) socket.close();
		socket = null;
		running = false;
		closing = false;
		idle = true;
		if (raiseClosedEvent) listener.onClosed();
	}
	
	public final void setPort(int newPort) {
		port = newPort;
	}

	public final boolean sendData(byte[] data, int packetSize) 
{
	// Sending works only while the receive loop is active.
	if (!running || closing) return false;
	try {
		DatagramPacket dataPacket = new DatagramPacket(data, packetSize, remoteAddress, port);
		socket.send(dataPacket);
	} catch (IOException e) {
		// A send failure closes the socket and notifies the listener, which also ends the receive
		// loop.
		closeSocket(true);
		e.printStackTrace();
		return false;
	}
	return true;
}
}
