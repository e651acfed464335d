package com.welrarel.net;

/**
 * The RTP payload type the peer's SDP chose (0 PCMU, 18 G.729, 97 the maker's codec).
 */
public final class CodecSelector {
	public static int payloadType = 0;

	public static void select(int type) {
		payloadType = type;
	}
}
