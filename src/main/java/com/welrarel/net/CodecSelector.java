package com.welrarel.net;

/**
 * The RTP payload type the peer's SDP chose. Only PCMU (0) is encoded here; under any other type
 * the stream sends nothing.
 */
public final class CodecSelector {
	public static final int PCMU = 0;
	public static volatile int payloadType = PCMU;

	public static void select(int type) {
		payloadType = type;
	}
}
