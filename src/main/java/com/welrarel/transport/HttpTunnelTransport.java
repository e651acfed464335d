/*
 * Sends and receives packets over TCP-based channels chosen by the protocol setting. Protocol 7
 * relays through a TunnelPool, 8 spreads length-prefixed encoded bodies over several TcpChannel
 * sockets as HTTP requests, and 11 writes the same framing to one TLS socket. The caller's socket
 * becomes slot 0 with its own channel. Responses arrive through onDataReceived, and their bodies
 * go to the listener as datagrams. The protocol is read again on each send, while the constructor
 * set up only the path for the value it saw.
 */
package com.welrarel.transport;

import com.welrarel.config.AppSettings;
import com.welrarel.config.HttpResponse;
import com.welrarel.net2.IdGenerator;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.Socket;

public final class HttpTunnelTransport extends SocketTransport implements TcpChannel.Listener {
    private final Socket[] sockets;
    private final String serverHost;
    private TunnelPool tunnel;
    private TcpChannel[] handlers;
    final String label = AppSettings.getInstance().getAppHttpHeader();
    private Socket sslSocket;
    private int socketCount = 3; // 3 sockets default

    public HttpTunnelTransport(PacketListener pl, int sid, int cid, int index, String host, Socket socket) {
        super(pl, sid, cid, index);
        this.serverHost = host;

        // The field default of 3 is replaced by the http_socket_size preference, whose default is
        // "1". A non-numeric value makes parseInt throw, and the count must be at least 1 for slot
        // 0 and at most 32, the size of tasks.
        this.socketCount = Integer.parseInt(AppSettings.getInstance().prefs.getString("http_socket_size", "1"));
        sockets = new Socket[socketCount];
        handlers = new TcpChannel[socketCount];
        this.sockets[0] = socket;
        try {
            handlers[0] = new TcpChannel(this.sockets[0], this);
            this.tasks[0] = executor.submit(handlers[0]);
        } catch (IOException e) {
            e.printStackTrace();
        }
        int protocol = AppSettings.getInstance().getProtocol();
        if (protocol == 7) {
            tunnel = new TunnelPool();
            tunnel.listener = forward();
            // For protocol 7, sequence[0] is overwritten with proxyPort, which is later passed to
            // the tunnel as the destination port.
            sequence[0] = AppSettings.getInstance().proxyPort;
            tunnel.start();
            nextSocket = 0;
        } else if (protocol == 8) {
            // Starting at -1 makes the first protocol 8 send advance to slot 0; slots 1 and up get
            // fresh sockets.
            nextSocket = -1;
            for (int i = 1; i < socketCount; i++) {
                openSocket(i, host);
            }
        } else if (protocol == 11) {

            try {
                // If the TLS socket cannot be made, sslSocket stays null and protocol 11 sends
                // return early.
                sslSocket = new TlsSocketFactory().createSocket(serverHost, AppSettings.getInstance().getTlsPort());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void onReady(TcpChannel channel, int idleSocket) {

    }

    @Override
    public final void onDataReceived(TcpChannel channel, HttpResponse response) {
        if (response.malformed)
            return;
        if (listener != null) {
            byte[] recv = response.body;
            DatagramPacket dp = new DatagramPacket(recv, recv.length);
            listener.onPacket(dp);
        }

    }

    @Override
    public final void sendPacket(DatagramPacket pkt, int type) {

        int protocol = AppSettings.getInstance().getProtocol();

        if (protocol == 7) {
            byte[] finalPkt = new byte[pkt.getLength() + 4];
            byte[] data =  pkt.getData();

            // The first two bytes are XORed in place with the bytes 5 and 7 from the end of the
            // backing array, which changes the caller's buffer; that array needs at least 7 bytes.
            data[0] = (byte) (data[0] ^ data[data.length - 5]);
            data[1] = (byte) (data[1] ^ data[data.length - 7]);
            System.arraycopy(pkt.getData(), 0, finalPkt, 4, pkt.getLength());

            // The 4-byte prefix holds the high and low bytes of conversationId and sessionId, each
            // XORed with one of the first four payload bytes; conversationId 300 gives 1 and 44
            // before the XOR.
            finalPkt[0] = (byte) ((conversationId / 256) ^ finalPkt[4]);
            finalPkt[1] = (byte) ((conversationId % 256) ^ finalPkt[5]);
            finalPkt[2] = (byte) ((sessionId / 256) ^ finalPkt[6]);
            finalPkt[3] = (byte) ((sessionId % 256) ^ finalPkt[7]);

            tunnel.send(serverHost, sequence[0], finalPkt);

        } else if (protocol == 8) {
            // The slot advances only when sendCount is 0. With 3 sockets and a switch count of 5,
            // packets 1-5 use slot 0 and packets 6-10 use slot 1. With a switch count of 0,
            // sendCount never resets, so every packet stays on the first slot.
            if (sendCount == 0) {

                nextSocket = (nextSocket + 1) % socketCount;
            }
            String key = AppSettings.getInstance().getProxyServerKey();
            byte[] body = IdGenerator.encode(key, pkt.getData(), pkt.getLength(), conversationId, sessionId);
            byte[] finalPkt = new byte[body.length + 2];

            // The 2-byte big-endian length prefix can express up to 65535; a 300-byte body gives
            // bytes 1 and 44.
            finalPkt[0] = (byte) (body.length / 256);
            finalPkt[1] = (byte) (body.length % 256);
            System.arraycopy(body, 0, finalPkt, 2, body.length);

            // a slot whose socket did not open has no handler; its packets are dropped
            if (handlers[nextSocket] != null)
                handlers[nextSocket].send(finalPkt, AppSettings.getInstance().getHttpMethod(),
                        AppSettings.getInstance().getHttpUri(), AppSettings.getInstance().getHttpHost());

            sendCount++;
            if (AppSettings.getInstance().getHttpSwitchCount() > 0
                    && sendCount >= AppSettings.getInstance().getHttpSwitchCount()) {
                sendCount = 0;
            }
        } else if (protocol == 11) {

            String key = AppSettings.getInstance().getProxyServerKey();
            byte[] body = IdGenerator.encode(key, pkt.getData(), pkt.getLength(), conversationId, sessionId);
            byte[] finalPkt = new byte[body.length + 2];

            finalPkt[0] = (byte) (body.length / 256);
            finalPkt[1] = (byte) (body.length % 256);
            System.arraycopy(body, 0, finalPkt, 2, body.length);
            Socket socket = sslSocket;
            if(socket == null || socket.isClosed() || !socket.isConnected()){
                return;
            }

            try {
                OutputStream output = socket.getOutputStream();
                output.write(finalPkt, 0, finalPkt.length);
                output.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public final void close() {
        // The base close shuts the executor down first. Then each socket is closed and its task
        // cancelled, the tunnel is stopped, every handler is marked closed, and the TLS socket is
        // closed.
        super.close();
        
        for (int i = 0; i < socketCount; i++) {
            if(this.sockets[i]!=null){
                try {
                    this.sockets[i].close();
                    this.sockets[i] = null;
                } catch (IOException e) {
                }
                try {
                    if(this.tasks[i]!=null) this.tasks[i].cancel(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (tunnel != null) tunnel.stop();
        if (handlers != null) {
            for (int i = 0; i < handlers.length; i++) {
                if (handlers[i] != null) handlers[i].closed = true;

            }
        }
        if(sslSocket!=null){
            try {
                sslSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    protected final void openSocket(int idx, String host) {
        try {
            // Any old socket in the slot is closed, and its task cancelled, before the new
            // connection opens.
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
            // Errors while opening are ignored, which leaves the slot without a new handler.
            this.sockets[idx] = new Socket(host, AppSettings.getInstance().randomAppHttpPort());
            this.sockets[idx].setTcpNoDelay(true);
            this.sockets[idx].setSendBufferSize(65536);
            this.sockets[idx].setReceiveBufferSize(65536);
            this.sockets[idx].setKeepAlive(true);
            this.handlers[idx] = new TcpChannel(this.sockets[idx], this);
            this.tasks[idx] = executor.submit(handlers[idx]);

        } catch (Exception e) {
        }
    }
}
