package com.welrarel.transport;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends frames to the proxy as UDP datagrams from a pool of sockets, each frame from the next
 * socket in turn, so the proxy sees them arrive from several local ports. A daemon thread per socket
 * hands each datagram the proxy sends back to the listener until the socket closes.
 */
public final class TunnelPool {
    private static final int SIZE = 4;
    private final DatagramSocket[] sockets = new DatagramSocket[SIZE];
    private int next;
    SocketTransport.PacketListener listener;

    public synchronized void start() {
        try {
            for (int i = 0; i < SIZE; i++) {
                final DatagramSocket socket = sockets[i] = new DatagramSocket();
                Thread reader = new Thread() {
                    @Override
                    public void run() {
                        try {
                            while (true) {
                                DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
                                socket.receive(p);
                                if (listener != null)
                                    listener.onPacket(p);
                            }
                        } catch (IOException e) {
                        }
                    }
                };
                reader.setDaemon(true);
                reader.start();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void send(String host, int port, byte[] data) {
        DatagramSocket socket = sockets[next];
        next = (next + 1) % SIZE;
        if (socket == null)
            return;
        try {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void stop() {
        for (int i = 0; i < SIZE; i++) {
            if (sockets[i] != null)
                sockets[i].close();
            sockets[i] = null;
        }
    }
}
