package com.welrarel.auth;

import android.content.Context;

import com.welrarel.config.SenderState;

import java.security.SecureRandom;

/**
 * The client side of the auth server's session channel: the packet UdpSession sends to the
 * server, and the proxy account the server hands out. The auth server is the maker's licence
 * server, which cannot be reached here.
 */
public final class VpnHandshakeClient {

	public VpnHandshakeClient(Context context) {
	}

	/**
	 * 16 fresh random bytes: the key the server answers under (UdpSession keys its cipher with
	 * them).
	 */
	public final byte[] buildSessionPacket() {

		byte[] packet = new byte[16];
		new SecureRandom().nextBytes(packet);
		return packet;
	}

	/**
	 * The proxy account only the auth server can hand out; it cannot be had, so there is none.
	 */
	public final SenderState getCredentials() {

		return null;
	}
}
