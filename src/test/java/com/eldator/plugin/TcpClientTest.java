/*
 * Checks TcpClient against a real ServerSocket on the loopback address, on a plain JVM with no
 * Robolectric runner. Connecting and receiving finish off the calling thread, so the tests poll
 * isConnected and receive in 10 ms steps for about five seconds. The tests cover data in both
 * directions, the disconnect when the peer closes, data queued while disconnected, and a retry
 * after a refused connect. tearDown closes both ends after each test.
 */
package com.eldator.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

/** Drives TcpClient against a server socket on the loopback address. */
public class TcpClientTest {
    private ServerSocket server;
    private TcpClient client;

    @After
    public void tearDown() throws Exception {
        if (client != null) client.close();
        if (server != null) server.close();
    }

    private void startServer() throws Exception {
        // Port 0 lets the system pick a free port. The backlog is 1, and the server binds to
        // loopback only.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // accept gives up after five seconds, so a client that never connects fails the test
        // instead of hanging it.
        server.setSoTimeout(5000);
        client = new TcpClient(server.getInetAddress().getHostAddress(), server.getLocalPort());
    }

    private static void awaitConnected(TcpClient client) throws InterruptedException {
        for (int i = 0; i < 500 && !client.isConnected(); i++) Thread.sleep(10);
        assertTrue(client.isConnected());
    }

    private static byte[] readBytes(Socket socket, int length) throws Exception {
        socket.setSoTimeout(5000);
        byte[] data = new byte[length];
        InputStream input = socket.getInputStream();
        // A single read may return fewer bytes than asked for, so reading repeats until the buffer
        // is full.
        for (int read = 0; read < length; ) read += input.read(data, read, length - read);
        return data;
    }

    /**
     * receive returns null while nothing is pending, so this polls until data shows up.
     */
    private static byte[] awaitReceive(TcpClient client) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            byte[] data = client.receive();
            if (data != null) return data;
            Thread.sleep(10);
        }
        throw new AssertionError("nothing received");
    }

    @Test
    public void sendsAndReceivesOverOneSocket() throws Exception {
        startServer();
        client.connect();
        try (Socket peer = server.accept()) {
            awaitConnected(client);
            // With nothing received yet, receive gives null rather than an empty array.
            assertNull(client.receive());

            client.send(new byte[] {1, 2});
            assertArrayEquals(new byte[] {1, 2}, readBytes(peer, 2));

            peer.getOutputStream().write(new byte[] {3, 4, 5});
            assertArrayEquals(new byte[] {3, 4, 5}, awaitReceive(client));
            // Data that was already returned is not returned again.
            assertNull(client.receive());
        }
        // The server closing its end ends the connection.
        for (int i = 0; i < 500 && client.isConnected(); i++) Thread.sleep(10);
        assertFalse(client.isConnected());
    }

    @Test
    public void dataSentWhileDisconnectedGoesOutAfterReconnect() throws Exception {
        startServer();
        client.connect();
        try (Socket first = server.accept()) {
            awaitConnected(client);
            // The client closes its own side while the server socket is still open.
            client.close();
        }
        assertFalse(client.isConnected());

        // The test expects data sent while disconnected to be held and written once the client
        // reconnects.
        client.send(new byte[] {7});
        client.connect();
        try (Socket peer = server.accept()) {
            // The held byte must be the first thing the new connection delivers.
            assertArrayEquals(new byte[] {7}, readBytes(peer, 1));
        }
    }

    @Test
    public void failedConnectLeavesDisconnectedAndLaterConnectRetries() throws Exception {
        startServer();
        int port = server.getLocalPort();
        // Closing the server frees the port, so the next connect is refused.
        server.close();
        client.connect();
        // A fixed wait gives the failed attempt time to finish before the check.
        Thread.sleep(500);
        assertFalse(client.isConnected());

        // The server reopens on the same port, because the client was built with that port.
        server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        client.connect();
        awaitConnected(client);
    }
}
