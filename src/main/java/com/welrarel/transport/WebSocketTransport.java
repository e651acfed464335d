/*
 * Carries proxy frames as WebSocket binary messages over TCP, to the proxy host on a port from
 * randomAppHttpPort(). send() connects on first use or after the socket has closed, and connect()
 * performs the HTTP upgrade handshake and starts the reader thread. Each frame is then written out
 * masked. close() marks the transport closed, after which send() throws, and closing the socket
 * also ends the reader.
 */
package com.welrarel.transport;

import android.util.Base64;
import com.welrarel.config.AppSettings;
import com.welrarel.config.HttpResponse;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * A minimal WebSocket client (RFC 6455) towards the proxy host on the app HTTP port: it connects
 * at the first send and writes each frame as one masked binary message. A daemon thread hands each
 * binary frame the server sends back to the listener until the socket closes.
 */
public final class WebSocketTransport {
    /**
     * Fixed value from RFC 6455, appended to the key to compute the expected accept header.
     */
    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private final SecureRandom random = new SecureRandom();
    SocketTransport.PacketListener listener;
    private Socket socket;
    private OutputStream output;
    private boolean closed;

    public synchronized void send(byte[] data) throws IOException {
        if (closed)
            throw new IOException("closed");
        // A socket closed by a failed write or by the reader reaching end of stream leads to a
        // fresh connection and handshake.
        if (socket == null || socket.isClosed())
            connect();
        int len = data.length;
        byte[] mask = new byte[4];
        random.nextBytes(mask);
        // 0x82 is FIN with the binary opcode and 0x80 sets the mask bit; 126 and longer use the
        // 16-bit length form, so 200 bytes give 0x82, 0xFE, 0x00, 0xC8.
        byte[] head = len < 126 ? new byte[] { (byte) 0x82, (byte) (0x80 | len) }
                : new byte[] { (byte) 0x82, (byte) (0x80 | 126), (byte) (len >> 8), (byte) len };
        byte[] masked = new byte[len];
        // Each byte is XORed with the mask byte at i mod 4, since a client must mask every frame.
        for (int i = 0; i < len; i++)
            masked[i] = (byte) (data[i] ^ mask[i % 4]);
        try {
            output.write(head);
            output.write(mask);
            output.write(masked);
            output.flush();
        } catch (IOException e) {
            // Closing on failure makes the next send() reconnect.
            socket.close();
            throw e;
        }
    }

    private void connect() throws IOException {
        AppSettings settings = AppSettings.getInstance();
        socket = new Socket(settings.getProxyHost(), settings.randomAppHttpPort());
        socket.setTcpNoDelay(true);
        output = socket.getOutputStream();
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        // A new random 16-byte key for each handshake, in base64 without line breaks.
        String key = Base64.encodeToString(nonce, Base64.NO_WRAP);
        String request = "GET " + settings.getHttpUri() + " HTTP/1.1\r\nHost: " + settings.getHttpHost()
                + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: " + key
                + "\r\nSec-WebSocket-Version: 13\r\n\r\n";
        output.write(request.getBytes("ISO-8859-1"));
        output.flush();
        InputStream input = new BufferedInputStream(socket.getInputStream());
        String status = HttpResponse.readLine(input);
        String accept = null;
        String line;
        while ((line = HttpResponse.readLine(input)) != null && line.length() > 0) {
            // Header names are matched without regard to case, and 21 is the length of the prefix
            // that is cut off, leaving the accept value.
            if (line.toLowerCase().startsWith("sec-websocket-accept:"))
                accept = line.substring(21).trim();
        }
        String expected;
        try {
            expected = Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest((key + GUID).getBytes("ISO-8859-1")),
                    Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IOException(e);
        }
        // The handshake passes only on a 101 status line and an accept value equal to the base64
        // SHA-1 of the key plus GUID; otherwise the socket is closed.
        if (status == null || !status.contains(" 101") || !expected.equals(accept)) {
            socket.close();
            throw new IOException("WebSocket handshake refused: " + status);
        }
        final Socket s = socket;
        // The reader keeps the buffered stream, so bytes already read past the response headers
        // are not lost.
        final DataInputStream in = new DataInputStream(input);
        Thread reader = new Thread() {
            // Server frames are unmasked. Other opcodes are skipped; a 64-bit length ends the connection.
            @Override
            public void run() {
                try {
                    for (int head; (head = in.read()) >= 0;) {
                        // Masking with 0x7f drops the mask bit and leaves the 7-bit length code.
                        int len = in.readUnsignedByte() & 0x7f;
                        if (len == 127)
                            break;
                        if (len == 126)
                            len = in.readUnsignedShort();
                        byte[] payload = new byte[len];
                        in.readFully(payload);
                        if ((head & 0x0f) == 2)
                            listener.onPacket(new DatagramPacket(payload, payload.length));
                    }
                    // End of stream closes the socket, so the next send() reconnects.
                    s.close();
                } catch (IOException e) {
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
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
