/*
 * Frames payloads for the VoIP proxy, encrypts them and hands them to a sender thread. That thread
 * writes each frame through the SocketTransport given at construction or, without one, through
 * datagramSocket. The constructor wires the workers and starts the sender, start() then schedules
 * the keep-alive, and close() stops the threads before releasing the socket and the stream. Frames
 * coming back arrive through onPacket, which here only records that the proxy has answered. seal
 * and crypt are static, so a frame can be built without an instance.
 */
package com.welrarel.transport;

import com.welrarel.client.PacketSink;
import com.welrarel.config.AppSettings;
import com.welrarel.net2.ConnectivityHelper;
import com.welrarel.net2.SipSender;
import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A link to the VoIP proxy over a SocketTransport. Frames are 2 bytes (type << 12 | payload
 * length), the payload and zeros up to a multiple of 16, all AES/ECB-encrypted with the MD5 of the
 * proxy server key. Types: 1 SIP text (media on the call transport), 2 RTP media, 6 keep-alive,
 * 8 balance. The sender queues frames to the stream; received frames go to onPacket.
 */
public abstract class DatagramTransport implements SocketTransport.PacketListener {
    /**
     * Period of the schedule in start(); the first ping goes out at once, then one follows every
     * 25 seconds.
     */
    private static final int PING_SECONDS = 25;
    /**
     * Shared by every instance, for nextId().
     */
    private static final Random random = new Random();

    protected PacketSink sink;
    protected int status; // 0 until the proxy has sent anything back, then 1
    /**
     * Picked once per instance by nextId(), in the range 0 to 65535.
     */
    protected int localId;
    /**
     * When true the sender writes through streamTransport and never touches datagramSocket.
     */
    protected boolean streamMode;
    protected SipSender sender;
    protected String serverHost;
    protected SocketTransport streamTransport;
    protected Worker messageWorker;
    protected Worker replyWorker;
    /**
     * Set by close(); send() drops frames once it is true, and it is volatile because the ping
     * thread reads it too.
     */
    protected volatile boolean closed;
    protected ScheduledExecutorService handler; // runs the keep-alive ping
    protected DatagramSocket datagramSocket; // no subclass talks to the proxy without a stream yet
    protected Closeable tunnelSocket; // closes the stream
    protected final Activity activity = new Activity();
    private final ConnectivityHelper connectivity;

    public DatagramTransport(PacketSink sink, int registrationPeriod, boolean control, ConnectivityHelper conn,
            final SocketTransport stream) {
        this.sink = sink;
        this.connectivity = conn;
        this.localId = nextId();
        this.serverHost = AppSettings.getInstance().getProxyHost();
        this.streamTransport = stream;
        this.streamMode = stream != null;
        if (stream != null) {
            // Registering this as the stream's listener routes each frame the stream receives to
            // onPacket.
            stream.listener = this;
            // Wrapping the stream as a Closeable lets close() end it through the tunnelSocket
            // field.
            tunnelSocket = new Closeable() {
                @Override
                public void close() {
                    stream.close();
                }
            };
        }
        messageWorker = new Worker("sip message worker") {
            @Override
            void handle(byte[] data) {
                // Each queued payload reaches the sink as signalling, on the worker's own daemon
                // thread.
                DatagramTransport.this.sink.onSignal(data);
            }
        };
        replyWorker = new Worker("proxy reply worker") {
            @Override
            void handle(byte[] data) {
                // Handling an item only refreshes activity.lastActive, because begin and end
                // together leave busy unchanged.
                activity.begin();
                activity.end();
            }
        };
        sender = new SipSender() {
            @Override
            public void work() {
                // Drains the sender's queue until stopped, addressing each packet to the proxy
                // host and the configured proxy port.
                while (!stopped) {
                    byte[] pkt = nextPacket();
                    if (pkt == null) {
                        // With nothing to send it re-checks pendingCount() inside the lock before
                        // waiting, and an interrupt while waiting ends the thread.
                        synchronized (this) {
                            try {
                                if (pendingCount() == 0)
                                    wait();
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                        continue;
                    }
                    try {
                        // The host name is resolved again for every packet.
                        InetAddress remote = InetAddress.getByName(serverHost);
                        DatagramPacket dp = new DatagramPacket(pkt, pkt.length, remote, AppSettings.getInstance().proxyPort);
                        // Without a stream, and while datagramSocket is still null, the packet is
                        // dropped.
                        if (streamMode)
                            streamTransport.sendPacket(dp, 145);
                        else if (datagramSocket != null)
                            datagramSocket.send(dp);
                    } catch (Exception e) {
                        // The failure is printed and the loop goes on with the next packet; the
                        // frame is not retried.
                        e.printStackTrace();
                    }
                }
            }
        };
        // The sender runs from construction on, before start() schedules any ping.
        sender.start();
    }

    /** Which SocketTransport AppSettings.getProtocol() asks for, towards the proxy host. */
    public static SocketTransport openStream(int sessionId, int conversationId) {
        AppSettings settings = AppSettings.getInstance();
        String host = settings.getProxyHost();
        int protocol = settings.getProtocol();
        // The protocol codes pick the transport in groups of three, and any code not listed falls
        // through to UDP.
        if (protocol == 5 || protocol == 6 || protocol == 12) {
            Socket socket = null;
            // If the TLS connect or handshake fails, the error is printed and the transport is
            // built with a null socket; the HTTP branch below behaves the same way.
            try {
                socket = new TlsSocketFactory().createSocket(host, settings.getTlsPort());
            } catch (IOException e) {
                e.printStackTrace();
            }
            return new TlsTransport(null, sessionId, conversationId, 0, host, socket);
        }
        if (protocol == 7 || protocol == 8 || protocol == 11) {
            Socket socket = null;
            try {
                socket = new Socket(host, settings.randomAppHttpPort());
            } catch (IOException e) {
                e.printStackTrace();
            }
            return new HttpTunnelTransport(null, sessionId, conversationId, 0, host, socket);
        }
        if (protocol == 9 || protocol == 10 || protocol == 13)
            return new TcpTransport(null, sessionId, conversationId, 0, host, null);
        try {
            // Unlike the other branches, a failure here is thrown, wrapped as
            // UncheckedIOException.
            return new UdpTransport(null, sessionId, conversationId, 0, host, new DatagramSocket());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Frames the payload and queues it for the proxy. */
    public void send(byte[] payload, int type) {
        if (closed)
            return;
        // The key is read from settings on every send, and the length must fit the 12 bits the
        // header holds.
        sender.enqueue(seal(AppSettings.getInstance().getProxyServerKey(), type, payload, payload.length));
    }

    /** Starts the keep-alive ping (an empty type 6 frame); the proxy answers with type 6. */
    public void start() {
        // Stopping any earlier schedule first keeps repeated start() calls from running two pings
        // at once.
        stopPing();
        handler = Executors.newSingleThreadScheduledExecutor();
        handler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // With no helper the ping is always sent; with one, it is skipped while connected
                // is false.
                if (connectivity == null || connectivity.connected)
                    send(new byte[0], 6);
            }
        }, 0, PING_SECONDS, TimeUnit.SECONDS);
    }

    public void stop() {
        stopPing();
    }

    public void stopPing() {
        if (handler != null) {
            // shutdownNow interrupts a ping in progress, and clearing handler makes a second call
            // do nothing.
            handler.shutdownNow();
            handler = null;
        }
    }

    public void close() {
        // The threads are stopped first and then the socket and the stream are released; the
        // fields are cleared, so a second close() only repeats the stops.
        messageWorker.stop();
        replyWorker.stop();
        sender.stop();
        stopPing();
        closed = true;
        if (datagramSocket != null)
            datagramSocket.close();
        datagramSocket = null;
        // A failure closing the stream is ignored, and tunnelSocket is still cleared.
        try {
            if (tunnelSocket != null)
                tunnelSocket.close();
        } catch (IOException e) {
        }
        tunnelSocket = null;
    }

    @Override
    public void onPacket(DatagramPacket packet) {
        // Any frame from the proxy, keep-alive reply or not, sets status to 1; the packet's
        // contents are not read here.
        status = 1;
    }

    protected int nextId() {
        return random.nextInt(0x10000);
    }

    /** Decrypts the whole 16-byte blocks of data[0..length). */
    protected byte[] decrypt(byte[] data, int length) {
        // Bytes past the last whole block are cut off before decryption, so length 40 decrypts
        // only 32 bytes.
        return crypt(AppSettings.getInstance().getProxyServerKey(), Cipher.DECRYPT_MODE, data, length);
    }

    /** The encrypted frame for a payload: the layout in the class comment. */
    public static byte[] seal(String key, int type, byte[] payload, int length) {
        // Holds the 2-byte header plus the payload, rounded up to 16: a 3-byte payload gives
        // (3+2+15)/16*16 = 16 bytes, and a 20-byte one gives 32.
        byte[] frame = new byte[(length + 2 + 15) / 16 * 16];
        // The high nibble of byte 0 is the type and the low nibble the top 4 bits of length, while
        // byte 1 holds the low 8 bits: type 6 with length 300 gives 0x61 and 0x2C.
        frame[0] = (byte) ((type << 4) | ((length >> 8) & 0x0f));
        frame[1] = (byte) length;
        // Bytes after the payload stay zero as padding, and frame.length is a multiple of 16, so
        // crypt encrypts all of it.
        System.arraycopy(payload, 0, frame, 2, length);
        return crypt(key, Cipher.ENCRYPT_MODE, frame, frame.length);
    }

    /** AES/ECB/NoPadding over the whole 16-byte blocks of data[0..length), key MD5(key). */
    public static byte[] crypt(String key, int mode, byte[] data, int length) {
        try {
            // The 16-byte MD5 of the UTF-8 key serves directly as an AES-128 key.
            byte[] md5 = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(md5, "AES"));
            // NoPadding needs whole blocks, so the input is cut to length rounded down to 16.
            return cipher.doFinal(Arrays.copyOf(data, length / 16 * 16));
        } catch (Exception e) {
            // Any digest or cipher failure surfaces as an IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    /** When the transport last handled a packet or a keep-alive reply. */
    protected static final class Activity {
        public volatile long lastActive;
        public volatile int busy;

        public synchronized void begin() {
            // busy counts the begin calls not yet matched by end.
            busy++;
            lastActive = System.currentTimeMillis();
        }

        public synchronized void end() {
            // An unmatched end() never drives busy below zero.
            if (busy > 0)
                busy--;
            lastActive = System.currentTimeMillis();
        }
    }

    /** A thread that hands queued payloads to handle(); enqueue() and an interrupt wake it. */
    protected abstract static class Worker implements Runnable {
        public final Thread thread;
        private volatile boolean stopped;
        private final ConcurrentLinkedQueue<byte[]> queue = new ConcurrentLinkedQueue<byte[]>();

        Worker(String name) {
            thread = new Thread(this, name);
            thread.setDaemon(true);
            thread.start();
        }

        abstract void handle(byte[] data);

        public void enqueue(byte[] data) {
            queue.add(data);
        }

        public void stop() {
            // stopped is set before the interrupt, so the woken loop sees it and exits; items
            // still in the queue are not handled.
            stopped = true;
            thread.interrupt();
        }

        @Override
        public void run() {
            while (!stopped) {
                // Items are handled one at a time in queue order, and on an empty queue the thread
                // sleeps a second, so a new item can wait up to that long.
                byte[] data = queue.poll();
                if (data != null) {
                    handle(data);
                    continue;
                }
                try {
                    // An interrupt only cuts the sleep short; the loop condition decides whether
                    // to go on.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
