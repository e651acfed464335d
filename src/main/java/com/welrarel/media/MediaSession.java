package com.welrarel.media;

import com.welrarel.net.MediaStream;

import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * The RTP end of one call: the local address and port offered in the SDP, the peer's address
 * from the answer, the hold flag and the audio stream.
 */
public final class MediaSession {
	public String address;
	public int port;
	public boolean holding;
	public MediaStream stream = new MediaStream();
	public String remoteIp;
	public int remotePort;
	private final DatagramSocket socket;

	/**
	 * Binds a free local port on the given address.
	 */
	public MediaSession(String address) throws Exception {
		socket = new DatagramSocket(0, InetAddress.getByName(address));
		this.address = address;
		this.port = socket.getLocalPort();
	}

	/**
	 * Starts a fresh stream for a new answer; the hold state is kept.
	 */
	public void reset() {
		stream.stop();
		stream = new MediaStream();
		stream.holdCounter = holding ? 1 : 0;
	}

	/**
	 * Stops the audio and frees the port.
	 */
	public void close() {
		stream.stop();
		socket.close();
	}
}
