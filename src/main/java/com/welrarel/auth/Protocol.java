/*
 * Wraps an AuthManager created without a listener, and finds where a "###"-terminated frame ends
 * in received bytes.
 */
package com.welrarel.auth;

import android.content.Context;

public final class Protocol {

	public final AuthManager authManager;
	public Protocol(Context context) {

		authManager = new AuthManager(null, context);

	}

	private final int headerSize = 24;
	private final int protocolVersion = 2;
	private String requestPrefix = "CONNECT /Request&&&&&&&&";

	public String userId = "";
	public String deviceToken = "";
	private static final int[] magicBytes = new int[]{123};
	
	// index just past the last "###" terminator, or -1
	public static int findFrameEnd(byte[] payload) {

		// Scans backward so the last "###" wins. Because i stops at 4, "a###" gives -1 while
		// "ab###" gives 5.
		for (int i = payload.length - 1; i > 3; --i) {
			if (((payload[i] == '#') && (payload[i - 1] == '#')) && (payload[i - 2] == '#')) {
				return i + 1;
			}
		}
		return -1;
	}
}
