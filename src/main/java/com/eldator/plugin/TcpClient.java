/*
 * Keeps one raw TCP connection on background threads and exchanges byte chunks through two queues.
 * connect() starts a SocketThread, which opens the socket, starts a ReadThread that fills
 * incomingQueue, and then writes whatever send() puts on outgoingQueue. The connecting and
 * connected flags are guarded by the instance lock. onConnected and onDisconnected ignore any
 * thread that is no longer runningThread, so a thread from an earlier connection cannot change
 * them. Whether close() or the reader ends the connection, the socket thread's finally closes the
 * socket, joins the reader and clears the flags.
 */
package com.eldator.plugin;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedList;

@SuppressWarnings("InfiniteLoopStatement")
public class TcpClient {
    /**
     * Main decodes this fixed payload from Base64 and sends it.
     */
    private static final String BASE64_REQUEST = "CiYSJGUzOWQzMDg2LTUyOWEtNDdmZi04Nzg1LTQ0ZGVkN2UzMmI0NA==";

    private final String host;
    private final int port;

    /**
     * connecting is true from connect() until the socket thread opens or fails. connected is true
     * only between onConnected and onDisconnected.
     */
    private boolean connecting;
    private boolean connected;

    /**
     * Compared by identity in the state callbacks to tell the current connection's thread from
     * older ones.
     */
    private SocketThread runningThread;

    private LinkedList<byte[]> outgoingQueue;
    private LinkedList<byte[]> incomingQueue;

    public TcpClient(String host, int port) {
        this.outgoingQueue = new LinkedList<>();
        this.incomingQueue = new LinkedList<>();
        this.host = host;
        this.port = port;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public synchronized void connect() {
        // Calling this while a connection is opening or open does nothing, so only one
        // SocketThread runs per connection.
        if (connected || connecting) return;
        connecting = true;
        runningThread = new SocketThread();
        runningThread.start();
    }

    public synchronized void close() {
        if (!connected && !connecting) return;
        // The flags are cleared here and runningThread is set to null, so the interrupted thread's
        // later onDisconnected is ignored and connect() can start a new thread at once.
        connected = false;
        connecting = false;
        runningThread.interrupt();
        runningThread = null;
    }

    public void send(byte[] data) {
        synchronized (outgoingQueue) {
            // Data sent while disconnected stays queued until a connection's writer takes it;
            // notify wakes the waiting writer.
            outgoingQueue.add(data);
            outgoingQueue.notify();
        }
    }

    public byte[] receive() {
        synchronized (incomingQueue) {
            // Does not block; it returns null when no chunk is waiting.
            return incomingQueue.poll();
        }
    }

    private byte[] nextOutgoingData() throws InterruptedException {
        // If the writer is interrupted while waiting, wait() throws InterruptedException, which
        // ends its write loop.
        synchronized (outgoingQueue) {
            while (outgoingQueue.isEmpty()) outgoingQueue.wait();
            // A writer that close() interrupted leaves the data for the next connection.
            if (Thread.interrupted()) throw new InterruptedException();
            return outgoingQueue.poll();
        }
    }

    private synchronized void onConnected(SocketThread thread) {
        if (thread != runningThread) return;
        connecting = false;
        connected = true;
    }

    private synchronized void onDisconnected(SocketThread thread) {
        if (thread != runningThread) return;
        connecting = false;
        connected = false;
    }

    private void onReceive(byte[] data, int length) {
        // A copy is needed because the reader reuses its buffer on the next read; a 100-byte read
        // gives a 100-byte array.
        byte[] newData = Arrays.copyOf(data, length);
        synchronized (incomingQueue) {
            incomingQueue.add(newData);
        }
    }

    private class SocketThread extends Thread {
        private Socket client;
        private ReadThread readThread;

        @Override
        public void run() {
            try {
                // This blocks through name lookup and connect. On failure the thread goes straight
                // to finally and reports a disconnect without ever reporting a connection.
                client = new Socket(host, port);
                client.setKeepAlive(true);
                // Turning off Nagle's algorithm sends each small write immediately.
                client.setTcpNoDelay(true);

                onConnected(this);

                readThread = new ReadThread(client.getInputStream());
                readThread.start();

                OutputStream writer = client.getOutputStream();

                // This loop ends only by an exception, such as an interrupt or a failed write.
                while (true) {
                    byte[] data = nextOutgoingData();
                    writer.write(data);
                }
            } catch (Exception ignored) {
            } finally {
                if (client != null) {
                    try {
                        // Closing the socket makes the reader's blocked read throw, so the join
                        // below can return.
                        client.close();
                    } catch (Exception ignored) {
                    }
                }

                if (readThread != null) {
                    try {
                        readThread.interrupt();
                        readThread.join();
                    } catch (Exception ignored) {
                    }
                }

                onDisconnected(this);
            }
        }
    }

    private class ReadThread extends Thread {
        private InputStream input;
        // The socket thread that starts this reader; interrupting it ends the connection.
        private final Thread socketThread = Thread.currentThread();

        public ReadThread(InputStream input) {
            this.input = input;
        }

        @Override
        public void run() {
            try {
                // Chunks are raw read sizes of at most 4096 bytes, so a longer server message
                // arrives as several queue entries.
                byte[] buffer = new byte[4096];
                while (true) {
                    int receivedLength = input.read(buffer);
                    // read returns -1 once the server closes its end.
                    if (receivedLength <= 0) break;
                    onReceive(buffer, receivedLength);
                }
            } catch (Exception ignored) {
            } finally {
                // When the server closes its end, the writer is woken to close the socket too.
                socketThread.interrupt();
            }
        }
    }

    /**
     * Connects, spins until the connection is up, sends the decoded payload, waits for a first
     * chunk, and then prints the length of every chunk without end.
     */
    public static void main(String[] args) throws Exception {
        TcpClient client = new TcpClient("push.ridgefall.example", 57017);

        System.out.println("Before connect");
        client.connect();
        while (!client.isConnected()) ;
        System.out.println("After connect");

        byte[] data = Base64.getDecoder().decode(BASE64_REQUEST);
        client.send(data);

        System.out.println("Waiting for response");

        do {
            data = client.receive();
        } while (data == null);

        System.out.println("Printing response");

        do {
            if (data != null) System.out.println(data.length);
            data = client.receive();
        } while (true);
    }

    /**
     * Runs ten cycles against a web server: it connects, sends a raw HTTP GET, prints chunk
     * lengths until the queue is empty, and then closes.
     */
    public static void main2(String[] args) throws Exception {
        TcpClient client = new TcpClient("www.baidu.com", 80);

        for (int i = 0; i < 10; ++i) {
            System.out.println("Before connect " + i);
            client.connect();
            while (!client.isConnected()) ;
            System.out.println("After connect " + i);

            client.send(("GET / HTTP/1.1\r\n" +
                    "HOST: www.baidu.com\r\n" +
                    "Connection: close\r\n" +
                    "\r\n").getBytes(Charset.forName("utf-8")));

            System.out.println("Waiting for response " + i);

            byte[] data;
            do {
                data = client.receive();
            } while (data == null);

            System.out.println("Printing response " + i);

            do {
                System.out.println(data.length);
                data = client.receive();
            } while (data != null);

            client.close();

            System.out.println("Wait for disconnect " + i);
            System.out.println("Done " + i);
        }

        System.out.println("Done");
    }
}
