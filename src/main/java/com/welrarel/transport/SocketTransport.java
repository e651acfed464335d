/*
 * Base for stream transports. It holds the session and conversation ids, the listener, the
 * round-robin state in nextSocket and sendCount, per-slot futures, and a pool of 64 daemon threads
 * that subclasses run their readers on.
 */
package com.welrarel.transport;

import java.net.DatagramPacket;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import com.welrarel.auth.ResponseParser;

public abstract class SocketTransport {
    public interface PacketListener {
        public void onPacket(DatagramPacket packet);
    }

    
    protected static int maxSlots = 100;
    protected static int defaultWindow = 16;
    
    protected int nextSocket = 0;
    protected int conversationId;
    protected int sessionId;
    protected PacketListener listener;
    protected int[] sequence = new int[maxSlots];
    protected int sendCount;
    protected int timeBase;

    protected Random random;
    /**
     * Socket slots index this array, so a subclass can use at most 32 of them.
     */
    protected Future<?>[] tasks = new Future[32];
    protected ExecutorService executor;
    protected ResponseParser codec;

    public SocketTransport(final PacketListener pl, int sid, int cid, int index) {
        this.listener = pl;
        this.sessionId = sid;
        this.conversationId = cid;
        this.nextSocket = -1;
        this.sendCount = 0;
        this.timeBase = index;
        random = new Random();
        // sequence gets a strictly increasing series that starts past index, with steps of 1 to
        // 10; index 1000 might give 1003, 1010, 1011 and so on.
        for (int i = 0; i < sequence.length; i++) {
            index += random.nextInt(10) + 1;
            sequence[i] = index;

        }

        this.executor = Executors.newFixedThreadPool(64, new ThreadFactory() {

            @Override
            public Thread newThread(Runnable r) {
                final Thread thread = Executors.defaultThreadFactory().newThread(r);
                // Daemon threads do not keep the JVM alive on their own.
                thread.setDaemon(true);
                return thread;
            }
        });
        codec = ResponseParser.getInstance();
    }

    public void close() {
        if (executor != null) {
            // Setting executor to null makes a second close do nothing.
            executor.shutdownNow();
            executor = null;
        }
    }

    /** Hands what a helper transport receives on to this transport's listener. */
    protected PacketListener forward() {
        return new PacketListener() {
            @Override
            public void onPacket(DatagramPacket packet) {
                if (listener != null) {
                    listener.onPacket(packet);
                }
            }
        };
    }

    protected abstract void openSocket(int idx, String host);

    public abstract void sendPacket(DatagramPacket pkt, int protocol);
}
