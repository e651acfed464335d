package com.welrarel.proxy;

import com.welrarel.net2.IdGenerator;
import com.welrarel.transport.DatagramTransport;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Arrays;
import javax.crypto.Cipher;

/**
 * STAND-IN for the maker's VoIP proxy server, which cannot be had here: a small relay on loopback.
 * It takes the app's frames on a UDP port, and 2-byte length-prefixed on a TCP port, undoes
 * IdGenerator's wrapping and DatagramTransport's encryption, forwards type 1 (SIP text) as plain
 * UDP to a SIP peer (sipp) and type 2 (RTP) to a media peer, and sends what the peers send back to
 * the app as type 1 frames, from the relay's SIP side and media side ports. It answers type 6
 * (keep-alive) with an empty type 6 and type 8 (balance) with the request's fields and "|0.00".
 * With xorHeader set, the UDP port takes the 4-byte XOR header framing of protocols 6, 7 and 10
 * instead (both framings are equally long, so the relay cannot tell them apart by trying).
 * Run: ProxyRelay APP_UDP_PORT SIP_PEER_PORT [TCP_PORT [MEDIA_PEER_PORT [KEY [xor]]]] (peers on
 * 127.0.0.1; TCP_PORT -1 for none; the app points retry_count, tcp_port and proxy_server_key here).
 */
public final class ProxyRelay implements Closeable {
    private interface Route {
        void send(byte[] frame) throws IOException;
    }

    private interface Loop {
        void run() throws IOException;
    }

    private final String key;
    private final DatagramSocket app;
    private final DatagramSocket sip;
    private final DatagramSocket media;
    private final ServerSocket tcp;
    private final InetSocketAddress sipPeer;
    private final InetSocketAddress mediaPeer;
    private volatile Route sipRoute;
    private volatile Route mediaRoute;
    /** Frames on the UDP port carry the XOR header of protocols 6, 7 and 10, not IdGenerator's wrapping. */
    public volatile boolean xorHeader;

    public ProxyRelay(String key, int appPort, int tcpPort, InetSocketAddress sipPeer, InetSocketAddress mediaPeer)
            throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        this.key = key;
        this.sipPeer = sipPeer;
        this.mediaPeer = mediaPeer;
        app = new DatagramSocket(appPort, loopback);
        sip = new DatagramSocket(0, loopback);
        media = new DatagramSocket(0, loopback);
        tcp = tcpPort < 0 ? null : new ServerSocket(tcpPort, 50, loopback);
        loop(() -> {
            DatagramPacket p = receive(app);
            SocketAddress from = p.getSocketAddress();
            handle(p.getData(), p.getLength(), xorHeader, f -> app.send(new DatagramPacket(f, f.length, from)));
        });
        loop(() -> answer(receive(sip), true));
        loop(() -> answer(receive(media), false));
        if (tcp != null)
            loop(() -> {
                Socket s = tcp.accept();
                thread(() -> readTcp(s));
            });
    }

    public int appPort() {
        return app.getLocalPort();
    }

    public int tcpPort() {
        return tcp == null ? -1 : tcp.getLocalPort();
    }

    /** Where a SIP peer sends requests for the app. */
    public int sipPort() {
        return sip.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        app.close();
        sip.close();
        media.close();
        if (tcp != null)
            tcp.close();
    }

    private void readTcp(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        Route back = f -> {
            synchronized (out) {
                out.write(new byte[] { (byte) (f.length >> 8), (byte) f.length });
                out.write(f);
                out.flush();
            }
        };
        try {
            while (true) {
                byte[] frame = new byte[in.readUnsignedShort()];
                in.readFully(frame);
                handle(frame, frame.length, false, back);
            }
        } finally {
            socket.close();
        }
    }

    private void handle(byte[] data, int length, boolean xor, Route back) throws IOException {
        if (length < 4 + 16)
            return;
        byte[] inner = xor ? Arrays.copyOfRange(data, 4, length) : IdGenerator.decode(key, data, length);
        if (xor) { // the sender XORed bytes 0 and 1 with bytes n-5 and n-7, which it left as they were
            inner[0] ^= inner[inner.length - 5];
            inner[1] ^= inner[inner.length - 7];
        }
        byte[] f = DatagramTransport.crypt(key, Cipher.DECRYPT_MODE, inner, inner.length);
        if (f.length < 2)
            return;
        int type = (f[0] & 0xff) >> 4;
        int len = (f[0] & 0x0f) << 8 | (f[1] & 0xff);
        if (len + 2 > f.length)
            return;
        byte[] body = Arrays.copyOfRange(f, 2, len + 2);
        if (type == 1) {
            sipRoute = back;
            sip.send(new DatagramPacket(body, body.length, sipPeer));
        } else if (type == 2 && mediaPeer != null) {
            mediaRoute = back;
            media.send(new DatagramPacket(body, body.length, mediaPeer));
        } else if (type == 6) {
            back.send(DatagramTransport.seal(key, 6, body, 0));
        } else if (type == 8) {
            String request = new String(body, "ISO-8859-1");
            int end = request.indexOf('#');
            String answer = request.substring(request.startsWith("*") ? 1 : 0, end < 0 ? request.length() : end) + "|0.00";
            byte[] bytes = answer.getBytes("ISO-8859-1");
            back.send(DatagramTransport.seal(key, 8, bytes, bytes.length));
        }
    }

    private void answer(DatagramPacket p, boolean isSip) throws IOException {
        Route route = isSip ? sipRoute : mediaRoute;
        if (route != null)
            route.send(DatagramTransport.seal(key, 1, Arrays.copyOf(p.getData(), p.getLength()), p.getLength()));
    }

    private static DatagramPacket receive(DatagramSocket socket) throws IOException {
        DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
        socket.receive(p);
        return p;
    }

    /** Runs body again and again on a daemon thread until it throws (its socket closed). */
    private static void loop(Loop body) {
        thread(() -> {
            while (true)
                body.run();
        });
    }

    private static void thread(Loop body) {
        Thread t = new Thread(() -> {
            try {
                body.run();
            } catch (IOException e) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        int tcpPort = args.length > 2 ? Integer.parseInt(args[2]) : -1;
        InetSocketAddress media = args.length > 3 ? new InetSocketAddress(loopback, Integer.parseInt(args[3])) : null;
        ProxyRelay relay = new ProxyRelay(args.length > 4 ? args[4] : "", Integer.parseInt(args[0]), tcpPort,
                new InetSocketAddress(loopback, Integer.parseInt(args[1])), media);
        relay.xorHeader = args.length > 5 && args[5].equals("xor");
        System.out.println("relay: app udp " + relay.appPort() + ", tcp " + relay.tcpPort() + ", sip side "
                + relay.sipPort());
        Thread.currentThread().join();
    }
}
