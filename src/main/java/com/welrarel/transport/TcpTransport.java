/*
 * Carries packets over TCP according to the protocol setting. Protocol 10 relays through a
 * TunnelPool, 13 hands encoded packets to a StreamSender, and other values write 2-byte
 * length-prefixed encoded bodies to a round-robin set of sockets. Each socket gets a TcpReader on
 * the executor, which reads frames of the same shape and passes each payload to the listener as a
 * datagram. A connected socket from the caller becomes slot 0; otherwise every slot is opened
 * here.
 */
package com.welrarel.transport;

import com.welrarel.config.AppSettings;
import com.welrarel.net2.IdGenerator;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.Callable;

public final class TcpTransport extends SocketTransport {
    private int socketCount = 1;
    private int resetInterval = 0;
    private final String host;
    private Socket[] sockets;
    private TunnelPool tunnelPool;
    private StreamSender streamSender;

    public TcpTransport(PacketListener pl, int sid, int cid, int index, String host, Socket socket) {
        super(pl, sid, cid, index);
        this.host = host;
        this.nextSocket = -1;

        // getTcpMaxSocket must be at least 1, because the socket choice takes a modulo by it, and
        // at most 32, the size of tasks.
        socketCount = AppSettings.getInstance().getTcpMaxSocket();
        resetInterval = AppSettings.getInstance().getTcpSwitchCount();
        sockets = new Socket[socketCount];
        int startIndex = 1;
        if (socket != null && socket.isConnected()) {
            sockets[0] = socket;
            tasks[0] = executor.submit(new TcpReader(sockets[0]));
        } else
            startIndex = 0;

        int protocol = AppSettings.getInstance().getProtocol();
        if (protocol == 10) {
            tunnelPool = new TunnelPool();
            tunnelPool.listener = forward();
            sequence[0] = AppSettings.getInstance().proxyPort;
            tunnelPool.start();
        } else if (protocol >= 13) {
            streamSender = new StreamSender();
            streamSender.listener = forward();
        } else {
            // Slots before startIndex already hold the caller's socket.
            for (int i = startIndex; i < socketCount; i++) {
                openSocket(i, host);
            }
        }
    }

    @Override
    protected final void openSocket(int idx, String host) {
        try {
            // The slot's old socket is closed and its reader cancelled before a new connection is
            // made on a port from randomTcpPort; failures are only printed.
            if (sockets[idx] != null) {
                try {
                    sockets[idx].close();
                    sockets[idx] = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            if (tasks[idx] != null) {
                try {
                    tasks[idx].cancel(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            this.sockets[idx] = new Socket(host, AppSettings.getInstance().randomTcpPort());
            this.sockets[idx].setKeepAlive(true);
            this.sockets[idx].setSendBufferSize(65536);
            this.sockets[idx].setReceiveBufferSize(65536);
            this.sockets[idx].setTcpNoDelay(true);
            if(this.sockets[idx]!=null){
                this.tasks[idx] = executor.submit(new TcpReader(this.sockets[idx]));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public final void close() {
        // Shuts the executor first, then closes each socket and cancels its reader, and finally
        // stops the tunnel pool and stream sender if they exist.
        super.close();
        for (int i = 0; i < socketCount; i++) {
            if(this.sockets[i]!=null){
                try {
                    this.sockets[i].close();
                    this.sockets[i] = null ;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if(this.tasks[i]!=null) this.tasks[i].cancel(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (tunnelPool != null)
            tunnelPool.stop();
        if(streamSender!=null) streamSender.close();
    }

    @Override
    public final void sendPacket(DatagramPacket pkt, int type) {

        int protocol = AppSettings.getInstance().getProtocol();
        if (protocol == 10) {
            byte[] finalPkt = new byte[pkt.getLength() + 4];
            byte[] data =  pkt.getData();

            // The first two bytes are XORed in place with the bytes 5 and 7 from the end of the
            // backing array. Then a 4-byte prefix goes in front, holding the high and low bytes of
            // conversationId and sessionId, each XORed with one payload byte.
            data[0] = (byte) (data[0] ^ data[data.length - 5]);
            data[1] = (byte) (data[1] ^ data[data.length - 7]);
            System.arraycopy(pkt.getData(), 0, finalPkt, 4, pkt.getLength());

            finalPkt[0] = (byte) ((conversationId / 256) ^ finalPkt[4]);
            finalPkt[1] = (byte) ((conversationId % 256) ^ finalPkt[5]);
            finalPkt[2] = (byte) ((sessionId / 256) ^ finalPkt[6]);
            finalPkt[3] = (byte) ((sessionId % 256) ^ finalPkt[7]);

            tunnelPool.send(host, sequence[0], finalPkt);

            return;
        } else if (protocol == 13) {
            // sequence[0] here is the value from the base constructor, since only protocol 10
            // overwrites it.
            byte[] body = IdGenerator.encodePacket(pkt, host, sequence[0], conversationId, sessionId);
            try {
                if(streamSender!=null) streamSender.send(body);
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            
            return;
        }
        String key = AppSettings.getInstance().getProxyServerKey();
        byte[] body = IdGenerator.encode(key, pkt.getData(), pkt.getLength(), conversationId, sessionId);
        byte[] finalPkt = new byte[body.length + 2];

        finalPkt[0] = (byte) (body.length / 256);
        finalPkt[1] = (byte) (body.length % 256);
        System.arraycopy(body, 0, finalPkt, 2, body.length);

        // nextSocket starts at -1, so the first packet goes to slot 0, and it advances only when
        // sendCount is 0. With 2 sockets and resetInterval 3, packets 1-3 use slot 0, packets 4-6
        // use slot 1, and packet 7 uses slot 0 again. With resetInterval 0, every packet stays on
        // slot 0.
        if (sendCount == 0) {

            nextSocket = (nextSocket + 1) % socketCount;
        }
        Socket socket = sockets[nextSocket];
        // A closed or unconnected socket drops the packet, and write errors are only printed;
        // either way the counter still advances.
        if (socket != null && !socket.isClosed() && socket.isConnected()) {
            try {
                OutputStream output = socket.getOutputStream();
                output.write(finalPkt, 0, finalPkt.length);
                output.flush();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        sendCount++;
        if (resetInterval > 0 && sendCount >= resetInterval) {
            sendCount = 0;
        }
    }

    private final class TcpReader implements Callable {
        private Socket socket;
        private int localPort;

        public TcpReader(Socket socket) {
            this.socket = socket;
            if (socket != null && !socket.isClosed()) {
                localPort = this.socket.getLocalPort();
            }
        }

        private String readLoop() throws IOException {
            // The buffer starts at 4096 bytes and is replaced by a larger one when a frame needs
            // it, up to the 65535 that the 2-byte length allows.
            byte[] buffer = new byte[4096];
            DataInputStream input = null;
            try {
                input = new DataInputStream(socket.getInputStream());
            } catch (IOException e) {
                e.printStackTrace();
                if (socket != null)
                    socket.close();
                return null;
            }
            while (true) {
                if (socket == null || socket.isClosed())
                    break;
                try {
                    // each frame is a 2-byte big-endian length followed by the payload
                    input.readFully(buffer, 0, 2);
                    int len = (buffer[0] & 0xFF) * 256 + (buffer[1] & 0xFF);
                    // Zero-length frames are skipped.
                    if (len > 0) {
                        if (len > buffer.length) {
                            buffer = new byte[len];
                        }
                        input.readFully(buffer, 0, len);

                        if (listener != null) {
                            // The payload is copied because buffer is reused for the next frame.
                            byte[] data = Arrays.copyOfRange(buffer, 0, len);
                            DatagramPacket dp = new DatagramPacket(data, data.length);

                            listener.onPacket(dp);
                        }
                    }

                } catch (IOException e) {
                    // the end of the stream, a reset or a read cut off mid-frame: the stream is done
                    break;
                } catch (Exception e) {
                    // Other exceptions, such as one thrown by the listener, end the loop only if
                    // the socket is closed; otherwise reading goes on with the next frame.
                    if (socket == null || socket.isClosed()) {
                        break;
                    }
                }

            }
            // Whatever ends the loop, the socket is closed before the reader returns.
            if (socket != null)
                socket.close();
            return null;
        }

        @Override
        public final Object call() throws IOException {
            return readLoop();
        }
    }
}
