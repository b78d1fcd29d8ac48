/*
 * A mutable holder shared by reference, so the client sees an address set just before it starts.
 */
package biz.dalvetix.unity.bluetoothmediator;

/**
 * The service UUID of the RFCOMM link, Unity's UDP port on the loopback, and the address of the
 * server that the client connects to.
 */
final class MediatorSettings {
	public String uuid;
	public int port;
	public String address;
}
