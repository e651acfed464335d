package com.welrarel.transport;

import com.welrarel.config.AppSettings;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.Socket;

/**
 * Writes already-framed bytes to one TCP connection to the proxy (host and TCP port from
 * AppSettings), connecting at the first send and again after a failure. A daemon thread per
 * connection hands each 2-byte-length frame the proxy sends back to the listener.
 */
public final class StreamSender {
    private Socket socket;
    private boolean closed;
    SocketTransport.PacketListener listener;

    public synchronized void send(byte[] data) throws IOException {
        if (closed)
            throw new IOException("closed");
        if (socket == null || socket.isClosed()) {
            AppSettings settings = AppSettings.getInstance();
            socket = new Socket(settings.getProxyHost(), settings.randomTcpPort());
            socket.setTcpNoDelay(true);
            final DataInputStream in = new DataInputStream(socket.getInputStream());
            Thread reader = new Thread() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            byte[] frame = new byte[in.readUnsignedShort()];
                            in.readFully(frame);
                            if (listener != null)
                                listener.onPacket(new DatagramPacket(frame, frame.length));
                        }
                    } catch (IOException e) {
                    }
                }
            };
            reader.setDaemon(true);
            reader.start();
        }
        try {
            OutputStream out = socket.getOutputStream();
            out.write(data);
            out.flush();
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    public synchronized void close() {
        closed = true;
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
        }
    }
}
