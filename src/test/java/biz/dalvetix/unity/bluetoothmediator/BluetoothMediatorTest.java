/*
 * Runs the mediator against Robolectric's shadow adapter and sockets. A real loopback
 * DatagramSocket acts as Unity, and each shadow socket's feeder and sink act as the far end of the
 * link. Each test checks the messages that reached Unity's object through UnityMessages, and
 * tearDown stops the mediator so that no relay thread outlives the test. The helpers frame packets
 * the same way BluetoothConnection does: a 4-byte length, then the bytes.
 */
package biz.dalvetix.unity.bluetoothmediator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityMessages;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

/** Jobs 19 to 22: the mediator carries Unity's UDP datagrams on the loopback over an RFCOMM link. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothMediatorTest {
    /**
     * The Unity object that the mediator messages; UnityMessages.sentTo collects what reached it.
     */
    private static final String UNITY = "BluetoothMultiplayerAndroidManager";
    private static final String APP_UUID = "8ce255c0-200a-11e0-ac64-0800200c9a66";

    private Activity activity;
    private BluetoothAdapter adapter;
    private BluetoothDevice peer;
    private String peerDescription;
    private DatagramSocket unity;
    private BluetoothMediator mediator;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        peer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(peer).setName("Peer");
        // What the mediator reports for the peer: name, address and bond state, joined by the same
        // separator each time.
        peerDescription = "Peer~~~#$%~~~00:11:22:33:44:55~~~#$%~~~" + BluetoothDevice.BOND_NONE;
        // Unity's own UDP socket on the loopback, at a free port.
        unity = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // A short timeout makes a missing datagram fail quickly instead of hanging, and lets
        // relayToUnity retry.
        unity.setSoTimeout(250);
        mediator = new BluetoothMediator(APP_UUID, unity.getLocalPort());
    }

    @After
    public void tearDown() {
        mediator.stop();
        unity.close();
        BluetoothMediator.setVerboseLog(false);
    }

    /**
     * Over two scan runs the peer is found twice in each run but reported once per run, in order
     * of first sighting; the second run reports both devices again.
     */
    @Test
    public void discoveryReportsEachDeviceOncePerRun() {
        BluetoothDevice bonded = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Collections.singleton(bonded)));
        assertTrue(mediator.startDiscovery());

        for (int run = 0; run < 2; run++) {
            broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
            broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, peer));
            broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, bonded));
            broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, peer));
            broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }

        // The bonded device has no name set, so its description starts with null.
        String bondedDescription = "null~~~#$%~~~66:77:88:99:AA:BB~~~#$%~~~" + BluetoothDevice.BOND_NONE;
        List<String> run = Arrays.asList("onBluetoothDiscoveryStarted(1)", "onBluetoothDiscoveryDeviceFound(" + peerDescription + ")",
                "onBluetoothDiscoveryDeviceFound(" + bondedDescription + ")", "onBluetoothDiscoveryFinished(1)");
        List<String> twoRuns = new ArrayList<>(run);
        twoRuns.addAll(run);
        assertEquals(twoRuns, UnityMessages.sentTo(UNITY));
    }

    /**
     * With the adapter off, every start returns false and even a scan-start broadcast sends Unity
     * nothing.
     */
    @Test
    public void nothingStartsOrIsReportedWhileBluetoothIsOff() {
        shadowOf(adapter).setEnabled(false);

        assertFalse(mediator.startDiscovery());
        assertFalse(mediator.startServer());
        assertFalse(mediator.startClient(peer.getAddress()));
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));

        assertEquals(Collections.emptyList(), UnityMessages.sentTo(UNITY));
    }

    @Test
    public void clientRelaysDatagramsBothWaysUntilTheLinkDrops() throws Exception {
        // This port has no listener once freePort returns; the mediator treats it as Unity's
        // server port, while the socket unity acts as Unity's client.
        int unityServerPort = freePort();
        mediator = new BluetoothMediator(APP_UUID, unityServerPort);
        // Created before the client, so the client's connect for the same device and UUID gets
        // this socket, whose streams the test drives.
        BluetoothSocket link = peer.createRfcommSocketToServiceRecord(UUID.fromString(APP_UUID));

        assertTrue(mediator.startClient(peer.getAddress()));
        UnityMessages.await(UNITY, "onBluetoothConnectedToServer(" + peerDescription + ")");
        // The server can't start while the client runs; at the end it can, once the link has
        // dropped.
        assertFalse(mediator.startServer());

        // Unity's client sends to what it takes for its server; the datagram crosses the link as one packet.
        unity.send(new DatagramPacket(new byte[] {1, 2, 3}, 3, InetAddress.getLoopbackAddress(), unityServerPort));
        assertArrayEquals(new byte[] {1, 2, 3}, readPacket(shadowOf(link).getOutputStreamSink()));

        // A packet from the server comes back to the port that Unity's client sent from.
        writePacket(shadowOf(link).getInputStreamFeeder(), new byte[] {4, 5});
        assertArrayEquals(new byte[] {4, 5}, receive(unity));

        // Closing the feeder ends the link's input, so the relay's read fails, the client ends and
        // the server may start.
        shadowOf(link).getInputStreamFeeder().close();
        UnityMessages.await(UNITY, "onBluetoothDisconnectedFromServer(" + peerDescription + ")");
        assertTrue(mediator.startServer());
    }

    @Test
    public void failedConnectIsToldAndLetsANewStartBegin() throws Exception {
        // A closed socket fails to connect.
        peer.createRfcommSocketToServiceRecord(UUID.fromString(APP_UUID)).close();

        assertTrue(mediator.startClient(peer.getAddress()));

        UnityMessages.await(UNITY, "onBluetoothConnectToServerFailed(" + peerDescription + ")");
        // The client field is cleared on another thread after the message, so the test polls 500
        // times every 10 ms, about five seconds.
        for (int i = 0; i < 500 && mediator.client != null; i++) Thread.sleep(10);
        assertTrue(mediator.startServer());
    }

    @Test
    public void serverRelaysEachClientToUnitysServerPort() throws Exception {
        BluetoothDevice second = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        assertTrue(mediator.startServer());
        assertFalse(mediator.startServer());

        // deviceConnected returns the accepted socket for the peer, whose feeder and sink the test
        // uses as the client's end of the link.
        BluetoothSocket first = shadowOf(mediator.server.serverSocket).deviceConnected(peer);
        UnityMessages.await(UNITY, "onBluetoothClientConnected(" + peerDescription + ")");
        DatagramPacket fromFirst = relayToUnity(first, new byte[] {7});
        BluetoothSocket other = shadowOf(mediator.server.serverSocket).deviceConnected(second);
        DatagramPacket fromOther = relayToUnity(other, new byte[] {8});
        // Each client has its own port on the loopback, so Unity's server tells them apart.
        assertNotEquals(fromFirst.getPort(), fromOther.getPort());

        // Sending to the first client's relay port reaches only that client's link.
        unity.send(new DatagramPacket(new byte[] {9, 9}, 2, fromFirst.getSocketAddress()));
        assertArrayEquals(new byte[] {9, 9}, readPacket(shadowOf(first).getOutputStreamSink()));

        // A dropped client is forgotten: stopping the server ends only the other one.
        shadowOf(first).getInputStreamFeeder().close();
        UnityMessages.await(UNITY, "onBluetoothClientDisconnected(" + peerDescription + ")");
        // stop cancels only the second connection, which the server still keeps, so the peer is
        // not reported twice.
        mediator.stop();
        List<String> sent = UnityMessages.sentTo(UNITY);
        assertEquals(1, Collections.frequency(sent, "onBluetoothClientDisconnected(" + peerDescription + ")"));
        // The unnamed second device reports bond state 10, the value of BOND_NONE used in
        // peerDescription.
        assertTrue(sent.contains("onBluetoothClientDisconnected(null~~~#$%~~~66:77:88:99:AA:BB~~~#$%~~~10)"));
    }

    /**
     * With verbose logging on, stop still reports the server's client as disconnected and writes
     * log lines. A client that is stopped twice then reports only one disconnect.
     */
    @Test
    public void stopEndsTheLinksAndVerboseLoggingIsOnRequest() throws Exception {
        BluetoothMediator.setVerboseLog(true);
        assertTrue(mediator.startServer());
        shadowOf(mediator.server.serverSocket).deviceConnected(peer);
        UnityMessages.await(UNITY, "onBluetoothClientConnected(" + peerDescription + ")");

        mediator.stop();

        assertTrue(UnityMessages.sentTo(UNITY).contains("onBluetoothClientDisconnected(" + peerDescription + ")"));
        assertFalse(ShadowLog.getLogsForTag("LostPolygonABT").isEmpty());
        assertTrue(mediator.startClient(peer.getAddress()));
        UnityMessages.await(UNITY, "onBluetoothConnectedToServer(" + peerDescription + ")");
        // Kept so the client can be stopped again after mediator.stop has cleared the field.
        BluetoothClient client = mediator.client;

        mediator.stop();
        // A second stop on the same client must not send a second disconnect message.
        client.stop();
        assertEquals(1, Collections.frequency(UnityMessages.sentTo(UNITY), "onBluetoothDisconnectedFromServer(" + peerDescription + ")"));
    }

    /** Feeds a packet into a client's link until Unity's server gets it: the relay drops datagrams until it runs, as UDP may. */
    private DatagramPacket relayToUnity(BluetoothSocket link, byte[] data) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[64], 64);
        // 20 tries, each waiting up to the 250 ms socket timeout, give the relay about five
        // seconds to start.
        for (int tries = 0; tries < 20; tries++) {
            writePacket(shadowOf(link).getInputStreamFeeder(), data);
            try {
                unity.receive(packet);
                // Every try writes the same bytes, so a late copy from an earlier try still
                // matches.
                assertArrayEquals(data, Arrays.copyOf(packet.getData(), packet.getLength()));
                return packet;
            } catch (SocketTimeoutException e) {
                // not relayed yet
            }
        }
        throw new AssertionError("not relayed");
    }

    private void broadcast(Intent intent) {
        activity.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast before the next step checks the messages.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] receive(DatagramSocket socket) throws IOException {
        DatagramPacket packet = new DatagramPacket(new byte[64], 64);
        socket.receive(packet);
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    /**
     * Writes the frame the relay reads: a big-endian int length, then the bytes, flushed so that
     * the relay's readFully gets them at once.
     */
    private static void writePacket(OutputStream link, byte[] data) throws IOException {
        DataOutputStream out = new DataOutputStream(link);
        out.writeInt(data.length);
        out.write(data);
        out.flush();
    }

    private static byte[] readPacket(InputStream link) throws IOException {
        DataInputStream in = new DataInputStream(link);
        // Mirrors the relay's write: the length first, then readFully for exactly that many bytes.
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return data;
    }

    private static int freePort() throws IOException {
        // Binding to port 0 picks a free port, and closing the socket at once leaves that port
        // without a listener.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
