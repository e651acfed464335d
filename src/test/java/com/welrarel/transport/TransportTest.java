/*
 * Drives each client transport over loopback and checks that bytes arrive intact and that replies
 * come back to the right callback. UDP, TCP and the stream types in relaySip go through a real
 * ProxyRelay to a DatagramSocket peer, and the sink's three queues collect what the transport
 * delivers. TLS, HTTP tunnel and WebSocket talk to a one-shot peer started by serve, which decodes
 * the framing by hand, echoes the payload and returns it for comparison. Every test picks its
 * framing through the shared AppSettings prefs (protocol, ports, key "k") before building the
 * transport, so each preference must be committed first.
 */
package com.welrarel.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import com.welrarel.client.PacketSink;
import com.welrarel.config.AppSettings;
import com.welrarel.config.HttpResponse;
import com.welrarel.net2.IdGenerator;
import com.welrarel.proxy.ProxyRelay;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each framing on loopback: UDP and TCP through the relay, TLS, HTTP tunnel and WebSocket against a peer. */
@RunWith(RobolectricTestRunner.class)
public class TransportTest {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private static final String SIP = "REGISTER sip:127.0.0.1 SIP/2.0\r\n\r\n";
    /**
     * The sink and listener run on transport threads and fill these queues, and the tests poll
     * them with timeouts, so a missing delivery fails after 5 s instead of hanging.
     */
    private final BlockingQueue<String> signals = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> balances = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> shorts = new LinkedBlockingQueue<>();
    private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    private final PacketSink sink = new PacketSink() {
        public void onSignal(byte[] data) {
            signals.add(new String(data));
        }

        public void onShortPacket(byte[] data, int length) {
            shorts.add(new String(data, 0, length));
        }

        public void onBalanceResponse(byte[] data, int length) {
            balances.add(new String(data, 0, length));
        }
    };
    /**
     * Copies only the packet's length, because the receive buffer can be larger than the data.
     */
    private final SocketTransport.PacketListener listener = p -> received.add(Arrays.copyOf(p.getData(), p.getLength()));
    /**
     * Every stream test sends this same sealed REGISTER, built with key "k", and computes its
     * expected wire bytes from it.
     */
    private final byte[] frame = DatagramTransport.seal("k", 1, SIP.getBytes(), SIP.length());
    private AppSettings settings;

    @Before
    public void setUp() {
        AppSettings.init(RuntimeEnvironment.getApplication());
        settings = AppSettings.getInstance();
        // Clearing the prefs keeps one test's protocol and port choices out of the next; key "k"
        // matches the relay's key and the one used to seal frame.
        settings.prefs.edit().clear().putString("proxy_server_key", "k").commit();
    }

    @Test
    public void udpCarriesSipBothWaysAndBalance() throws Exception {
        relaySip(0);
    }

    @Test
    public void tcpCarriesSipBothWays() throws Exception {
        relaySip(9);
    }

    @Test
    public void tunnelPoolAndStreamSenderCarrySipBothWays() throws Exception {
        for (int protocol : new int[] { 4, 10, 13 })
            relaySip(protocol);
    }

    /**
     * The relay forwards the client's SIP to peer; the peer answers by sending back to the
     * packet's source, so the reply takes the relay path back to the transport's sink.
     */
    private void relaySip(int protocol) throws Exception {
        try (DatagramSocket peer = new DatagramSocket(0, LOOPBACK);
                ProxyRelay relay = new ProxyRelay("k", 0, 0, (InetSocketAddress) peer.getLocalSocketAddress(), null)) {
            settings.prefs.edit().putInt("protocol", protocol).putInt("tcp_port", relay.tcpPort()).commit();
            settings.proxyPort = relay.appPort();
            // The relay flag is on for 6, 7 and 10; of the protocols run here only 10 turns it on.
            relay.xorHeader = protocol == 6 || protocol == 7 || protocol == 10;
            ControlTransport control = new ControlTransport(sink, 0, null, DatagramTransport.openStream(1, 2));
            // If this dropped packet had reached the sink, the first poll of signals below would
            // return it instead of the 200 and the assert would fail.
            control.onPacket(new DatagramPacket(new byte[5], 5)); // no whole cipher block: dropped
            control.send(SIP.getBytes(), 1);
            DatagramPacket p = receive(peer);
            assertEquals(SIP, new String(p.getData(), 0, p.getLength()));
            p.setData("SIP/2.0 200 OK\r\n\r\n".getBytes());
            peer.send(p);
            assertEquals("SIP/2.0 200 OK\r\n\r\n", signals.poll(5, TimeUnit.SECONDS));
            // The balance request goes out with type 8, and the reply is expected on
            // onBalanceResponse rather than onSignal, ending in "|0.00".
            control.send("*Balance|1|t|f|t|x######".getBytes(), 8);
            assertEquals("Balance|1|t|f|t|x|0.00", balances.poll(5, TimeUnit.SECONDS));
            control.close();
        }
    }

    @Test
    public void callTransportCarriesMediaAndShortPackets() throws Exception {
        // The relay gets no SIP peer and uses peer only for media; socket is the transport's own
        // UDP socket, which peer can also reach directly.
        try (DatagramSocket peer = new DatagramSocket(0, LOOPBACK); DatagramSocket socket = new DatagramSocket(0, LOOPBACK);
                ProxyRelay relay = new ProxyRelay("k", 0, -1, null, (InetSocketAddress) peer.getLocalSocketAddress())) {
            settings.proxyPort = relay.appPort();
            CallTransport call = new CallTransport(sink, null, new UdpTransport(null, 1, 2, 0, "127.0.0.1", socket));
            call.send("rtp".getBytes(), 2);
            DatagramPacket p = receive(peer);
            peer.send(p); // echo, as sipp's rtp_echo does
            assertEquals("rtp", signals.poll(5, TimeUnit.SECONDS));
            // Sent straight to the transport's socket rather than through the relay, this packet
            // is expected on onShortPacket rather than onSignal.
            peer.send(new DatagramPacket("short".getBytes(), 5, socket.getLocalSocketAddress()));
            assertEquals("short", shorts.poll(5, TimeUnit.SECONDS));
            call.onPacket(new DatagramPacket(new byte[12], 12)); // longer, but no whole cipher block: dropped
            // a packet whose host cannot be found is lost; the next still goes out
            call.serverHost = "invalid.invalid";
            call.send("lost".getBytes(), 2);
            // The pause gives the failed lookup time to finish before the host is set back, so the
            // next send is the one that must reach peer.
            Thread.sleep(1000);
            call.serverHost = "127.0.0.1";
            call.send("rtp".getBytes(), 2);
            // A second failure here would surface as receive's 5 s timeout.
            receive(peer);
            call.close();
        }
    }

    @Test
    public void tcpReaderEndsWhenThePeerResets() throws Exception {
        settings.prefs.edit().putInt("protocol", 9).commit();
        try (ServerSocket server = new ServerSocket(0, 1, LOOPBACK); Socket socket = new Socket(LOOPBACK, server.getLocalPort())) {
            Socket peer = server.accept();
            TcpTransport tcp = new TcpTransport(listener, 1, 2, 0, "127.0.0.1", socket);
            // A zero linger makes close reset the connection rather than end it normally, which is
            // the case the reader must handle.
            peer.setSoLinger(true, 0);
            peer.close();
            // the reader closes its socket instead of retrying the broken stream forever
            for (int i = 0; i < 50 && !socket.isClosed(); i++)
                Thread.sleep(100);
            assertTrue(socket.isClosed());
            tcp.close();
        }
    }

    @Test
    public void tlsFramesCrossBothWays() throws Exception {
        char[] pass = "loopback".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(getClass().getResourceAsStream("/loopback-tls.p12"), pass);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pass);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // The context built from the loopback keystore is installed as the process default, and
        // the finally block puts the previous one back for later tests.
        SSLContext old = SSLContext.getDefault();
        SSLContext.setDefault(context);
        settings.prefs.edit().putInt("protocol", 5).commit();
        try (ServerSocket server = context.getServerSocketFactory().createServerSocket(0, 1, LOOPBACK)) {
            Future<byte[]> echoed = serve(server, (in, out) -> {
                // The peer reads one frame with a 2-byte big-endian length prefix and writes back
                // the same frame with the prefix rebuilt.
                byte[] f = new byte[2 + in.readUnsignedShort()];
                in.readFully(f, 2, f.length - 2);
                f[0] = (byte) ((f.length - 2) >> 8);
                f[1] = (byte) (f.length - 2);
                out.write(f);
                return f;
            });
            TlsTransport tls = new TlsTransport(listener, 1, 2, 0, "127.0.0.1",
                    new TlsSocketFactory().createSocket("127.0.0.1", server.getLocalPort()));
            // A copy is sent so frame stays unchanged for the expected bytes computed next.
            tls.sendPacket(new DatagramPacket(frame.clone(), frame.length), 146);
            // The expected payload is frame encoded with key "k" and the transport's two numbers,
            // given here in the order 2, 1.
            byte[] sent = IdGenerator.encode("k", frame, frame.length, 2, 1);
            // The echoed frame is the payload plus its 2-byte prefix, while the listener gets the
            // payload alone.
            assertEquals(sent.length + 2, echoed.get(5, TimeUnit.SECONDS).length);
            assertTrue(Arrays.equals(sent, received.poll(5, TimeUnit.SECONDS)));
            tls.close();
        } finally {
            SSLContext.setDefault(old);
        }
    }

    @Test
    public void httpTunnelCarriesFramesInRequestsAndResponses() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, LOOPBACK)) {
            settings.prefs.edit().putInt("protocol", 8).putInt("app_http_port", server.getLocalPort()).commit();
            Future<byte[]> request = serve(server, (in, out) -> {
                assertEquals("POST / HTTP/1.1", HttpResponse.readLine(in));
                int length = 0;
                // Reads header lines up to the blank line, taking the body length from
                // Content-Length; with no such header the body is read as empty.
                for (String line; !(line = HttpResponse.readLine(in)).isEmpty();)
                    if (line.startsWith("Content-Length:"))
                        length = Integer.parseInt(line.substring(15).trim());
                byte[] body = new byte[length];
                in.readFully(body);
                out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + length + "\r\n\r\n").getBytes());
                out.write(body);
                return body;
            });
            SocketTransport tunnel = DatagramTransport.openStream(1, 2);
            tunnel.listener = listener;
            tunnel.sendPacket(new DatagramPacket(frame.clone(), frame.length), 145);
            byte[] body = request.get(5, TimeUnit.SECONDS);
            // Only the part of the body after its first 2 bytes is the encoded frame, but the
            // listener is expected to receive the whole response body, those 2 bytes included.
            assertTrue(Arrays.equals(IdGenerator.encode("k", frame, frame.length, 2, 1), Arrays.copyOfRange(body, 2, body.length)));
            assertTrue(Arrays.equals(body, received.poll(5, TimeUnit.SECONDS)));
            tunnel.close();
        }
    }

    @Test
    public void webSocketCarriesFramesBothWays() throws Exception {
        // UdpTransport's WebSocket (14), and TlsTransport's (12 and above)
        for (int protocol : new int[] { 14, 13 })
            webSocket(protocol);
    }

    private void webSocket(int protocol) throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, LOOPBACK)) {
            settings.prefs.edit().putInt("protocol", protocol).putInt("app_http_port", server.getLocalPort()).commit();
            Future<byte[]> message = serve(server, (in, out) -> {
                String key = null;
                for (String line; !(line = HttpResponse.readLine(in)).isEmpty();)
                    if (line.startsWith("Sec-WebSocket-Key:"))
                        key = line.substring(18).trim();
                // The accept value is the standard WebSocket handshake: SHA-1 of the client key
                // plus the fixed GUID, in Base64.
                byte[] sha = MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes());
                out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                        + "Sec-WebSocket-Accept: " + Base64.encodeToString(sha, Base64.NO_WRAP) + "\r\n\r\n").getBytes());
                // 0x82 is a final binary frame; the peer reads the low 7 bits of the next byte as
                // the length, so this works only for payloads under 126 bytes.
                assertEquals(0x82, in.readUnsignedByte());
                byte[] mask = new byte[4];
                byte[] data = new byte[in.readUnsignedByte() & 0x7f];
                in.readFully(mask);
                in.readFully(data);
                // The client's frame is masked, so each payload byte is XORed with the 4-byte mask
                // in turn before comparison.
                for (int i = 0; i < data.length; i++)
                    data[i] ^= mask[i % 4];
                // The reply goes back unmasked with the same opcode and short length.
                out.write(new byte[] { (byte) 0x82, (byte) data.length });
                out.write(data);
                return data;
            });
            // Protocol 14 exercises the WebSocket path of UdpTransport, given its own socket, and
            // 13 that of TlsTransport, given no socket.
            SocketTransport transport = protocol == 14 ? new UdpTransport(null, 1, 2, 0, "127.0.0.1", new DatagramSocket())
                    : new TlsTransport(null, 1, 2, 0, "127.0.0.1", null);
            transport.listener = listener;
            transport.sendPacket(new DatagramPacket(frame.clone(), frame.length), 145);
            byte[] data = message.get(5, TimeUnit.SECONDS);
            assertTrue(Arrays.equals(IdGenerator.encode("k", frame, frame.length, 2, 1), data));
            assertTrue(Arrays.equals(data, received.poll(5, TimeUnit.SECONDS)));
            transport.close();
        }
    }

    private interface Peer {
        byte[] talk(DataInputStream in, OutputStream out) throws Exception;
    }

    /** Accepts one connection on a thread and lets the peer talk on it. */
    private static Future<byte[]> serve(ServerSocket server, Peer peer) {
        // Each call gets its own single-thread executor, which accepts exactly one connection and
        // returns what the peer returned through the Future.
        return Executors.newSingleThreadExecutor().submit((Callable<byte[]>) () -> {
            Socket s = server.accept();
            InputStream in = s.getInputStream();
            byte[] result = peer.talk(new DataInputStream(in), s.getOutputStream());
            // The pause keeps the connection open long enough for the transport to read the peer's
            // reply before the socket closes.
            Thread.sleep(500);
            s.close();
            return result;
        });
    }

    private static DatagramPacket receive(DatagramSocket socket) throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
        // The 5 s timeout turns a lost packet into a SocketTimeoutException that fails the test
        // instead of blocking forever.
        socket.setSoTimeout(5000);
        socket.receive(p);
        return p;
    }
}
