package com.welrarel.client;

/**
 * Receives what the transports take out of the proxy's frames.
 */
public interface PacketSink {
	/** A signalling frame (type 1): SIP text, or on the call transport media. */
	void onSignal(byte[] data);

	/** A datagram too short to be a frame. */
	void onShortPacket(byte[] data, int length);

	/** The answer to the balance request (type 8). */
	void onBalanceResponse(byte[] data, int length);
}
