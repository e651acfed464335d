/*
 * Carries call traffic. The constructor takes a random port from the AccountInfo port range,
 * derives the ping interval, fills a random nonce and starts a sender worker that drains queued
 * packets toward serverHost on pingPort. onPacket decrypts whole 16-byte blocks, reads a 2-byte
 * type-and-length header and routes the payload to replyWorker or the sink. start and stopPing
 * share pingThread and pingStopped. close stops the workers, sender and ping before closing the
 * sockets.
 */
package com.welrarel.transport;

import com.welrarel.client.PacketSink;
import com.welrarel.config.AccountInfo;
import com.welrarel.net2.ConnectivityHelper;
import com.welrarel.net2.SipSender;
import com.welrarel.net2.SipUtils;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Random;

public final class CallTransport extends DatagramTransport {
    boolean pingStopped;
    int pingInterval = 240;
    private int sendWindow = 2;
    private int lastSeq = 0;
    private int lastAck = 0;
    private boolean ready = false;
    private Random random;
    int portStart;
    int portEnd;
    int pingPort;
    int remotePort;
    private byte[] nonce;
    private int timeout;
    private int packetFactor;
    long lastPingTime;
    private AccountInfo config = new AccountInfo();

    private Thread pingThread;

    public CallTransport(PacketSink listener, ConnectivityHelper connHelper, SocketTransport stream) {
        super(listener, 0, false, connHelper, stream);
        // The superclass constructor may already have made a sender; its thread is interrupted
        // because the field is replaced by a new worker below.
        if (sender != null) {
            sender.thread.interrupt();
        }
        this.sink = listener;
        status = 0;
        this.random = new Random();
        this.localId = nextId();
        
        this.portStart = config.basePort;
        portEnd = (portStart+config.portRange);
        
        // nextInt(portRange) yields 0 to portRange-1, so basePort 5000 with portRange 100 gives a
        // port in 5000..5099; a portRange of zero or less makes nextInt throw.
        pingPort  = this.random.nextInt(config.portRange) + this.portStart ;
        remotePort = pingPort;
        
        
        packetFactor =  2;
        timeout = 300;
        if(timeout==0) timeout=350;
        
        // The interval is packetInterval times packetFactor times 2, then capped: packetInterval
        // 300 gives 1200 ms, while 600 gives 2400, which is cut to 2000.
        pingInterval = ((this.config.packetInterval*packetFactor));
        pingInterval = pingInterval * 2;
        
        if(pingInterval > 2000) pingInterval = 2000;
        
        this.nonce = new byte[38];
        for (int i = 0; i < nonce.length; i++) {
            this.nonce[i] = (byte) (random.nextInt(256));
        }
        this.sender = new SipSender() {
            private int count = 0;

            @Override
            public final void work() {
                Thread.currentThread().setName("sip sender Worker");
                while (!stopped) {

                    // With nothing queued, the worker waits on the sender's own monitor. The
                    // second check is needed because wait can return on an interrupt, or
                    // spuriously, with the queue still empty. Swallowing the exception lets the
                    // loop test stopped again.
                    int cnt = pendingCount();
                    if (cnt <= 0) {
                        synchronized (this) {
                            try {
                                wait();
                            } catch (Exception e) {
                            }
                        }
                    }

                    if (pendingCount() > 0) {
                        byte[] pkt = nextPacket();
                        InetAddress remote = null;
                        try {
                            remote = InetAddress.getByName(CallTransport.this.serverHost);
                        } catch (Exception e) {
                            // this packet is lost; the sender goes on with the next
                            continue;
                        }
                        DatagramPacket sndPkt = new DatagramPacket(pkt, pkt.length, remote, CallTransport.this.pingPort);
                        try {
                            // The packet has already left the queue, so outside stream mode it
                            // goes nowhere; send errors are swallowed so the worker keeps going.
                            if (CallTransport.this.streamMode) {
                                CallTransport.this.streamTransport.sendPacket(sndPkt, 146);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        };

        this.sender.start();    
    }

    @Override
    public final void close() {
        messageWorker.stop();
        replyWorker.stop();
        sender.stop();
        stopPing();
        try {
            closed = true;
            handler = null;
            if (datagramSocket != null)
                datagramSocket.close();
            datagramSocket = null;
        } catch (Exception e) {
        }
        if (streamMode) {
            try {

                if (tunnelSocket != null)
                    tunnelSocket.close();
                tunnelSocket = null;
            } catch (Exception e) {
            }
        }
    }

    @Override
    public final void onPacket(DatagramPacket incomingPkt) {
        activity.begin();
        // Only getLength bytes of the receive buffer are valid; the source port of every packet
        // becomes remotePort.
        byte[] recv = Arrays.copyOfRange(incomingPkt.getData(), 0, incomingPkt.getLength());
        remotePort = incomingPkt.getPort();
        byte[] data = null;
        // Packets of 10 bytes or fewer go to onShortPacket undecrypted. Longer ones are cut to
        // whole blocks, so 40 bytes decrypt as 32, and 12 bytes leave nothing.
        if (recv.length > 10) {
            // only whole 16-byte blocks are decrypted; a packet without one is dropped
            byte[] srcArray = Arrays.copyOfRange(recv, 0, recv.length / 16 * 16);
            if (srcArray.length == 0)
                return;
            data = decrypt(srcArray, srcArray.length);
        } else {
            sink.onShortPacket(recv, recv.length);
            return;
        }

        // first two bytes: 4-bit packet type and 12-bit payload length
        int high = 0xff & data[0];
        int low = 0xff & data[1];
        // Example: bytes 0x61 0x2C give 0x612C, so type is 6 and plen is 0x12C = 300, and bytes 2
        // to 301 are the payload; types not listed below are ignored.
        int typeAndLength = high * 256 + low;
        int plen = typeAndLength & 0xfff;
        int type = (typeAndLength & 0xf000) >> 12;
        if (type == 6) {
            byte[] input = SipUtils.copyRange(data, 2, plen + 2);
            replyWorker.enqueue(input);
            replyWorker.thread.interrupt();
        } else if (type == 1) {
            byte[] input = SipUtils.copyRange(data, 2, plen + 2);
            sink.onSignal(input);
        } else if (type == 8) {
            byte[] input = SipUtils.copyRange(data, 2, plen + 2);
            sink.onBalanceResponse(input, input.length);
        }
    }
    @Override
    public final void start() {
        // A previous ping thread is flagged and interrupted before its reference is replaced.
        if (this.pingThread != null) {
            pingStopped = true;
            this.pingThread.interrupt();

            this.pingThread = null;
        }
        this.pingThread = new Thread() {

            @Override
            public final void run() {
                CallTransport.this.activity.begin();
                remotePort = CallTransport.this.pingPort;
                while (!pingStopped) {
                    long now = System.currentTimeMillis();
                    // lastPingTime moves only once pingInterval ms have passed since it was last
                    // set; the sleep paces the loop.
                    if ((now - lastPingTime) >= pingInterval) {
                        lastPingTime = System.currentTimeMillis();
                    }
                    try {
                        Thread.sleep(pingInterval);
                    } catch (Exception e) {

                    }
                }
                CallTransport.this.activity.end();
            }
        };

        pingStopped = false;
        
    }

    @Override
    public final void stopPing() {
        // Once pingThread is null, further calls do nothing.
        if (this.pingThread != null) {
            pingStopped = true;
            this.pingThread.interrupt();
            this.pingThread = null;
        }
    }
}
