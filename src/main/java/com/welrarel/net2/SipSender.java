package com.welrarel.net2;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The sender worker of a transport: the transport queues ready frames with enqueue(), and work()
 * takes them off with nextPacket() on the worker's own thread. enqueue() wakes a work() that
 * waits on this object.
 */
public abstract class SipSender {
	public Thread thread;
	protected volatile boolean stopped;
	private final ConcurrentLinkedQueue<byte[]> queue = new ConcurrentLinkedQueue<byte[]>();

	/** The worker loop; it returns once stopped is set. */
	public abstract void work();

	public void start() {
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				work();
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		stopped = true;
		if (thread != null)
			thread.interrupt();
	}

	public void enqueue(byte[] packet) {
		queue.add(packet);
		synchronized (this) {
			notifyAll();
		}
	}

	public int pendingCount() {
		return queue.size();
	}

	public byte[] nextPacket() {
		return queue.poll();
	}
}
