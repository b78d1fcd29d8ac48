/*
 * Callbacks from a UdpThread: one for each datagram received, with the sender's port, and one when
 * its socket closes.
 */
package biz.dalvetix.unity.bluetoothmediator.udp;

/**
 * Receives what a UdpThread reads from its socket.
 */
public interface UdpListener
{
	/** The data array is reused for the next datagram: copy what must be kept. */
	void onDataReceived(byte[] data, int length, int port);

	void onClosed();
}
