package com.welrarel.auth;

import android.content.Context;

import com.welrarel.config.SenderState;
import com.welrarel.net2.SipUtils;
import com.welrarel.sip.SipAccount;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * The client side of the auth server's session channel: the packet UdpSession sends to the
 * server, and the proxy account the server hands out. The auth server is the maker's licence
 * server, which cannot be reached here.
 */
public final class VpnHandshakeClient {

	private final Context context;

	public VpnHandshakeClient(Context context) {

		this.context = context;
	}

	/**
	 * 16 fresh random bytes, the key the server answers under (UdpSession keys its cipher with
	 * them), then "*session|operator code|user name|app version#".
	 */
	public final byte[] buildSessionPacket() {

		SipAccount account = SipAccount.fromPreferences();
		byte[] id = ("*session|" + account.parseUserId() + "|" + account.domain + "|"
				+ SipUtils.getAppVersionName(context) + "#").getBytes();
		byte[] packet = new byte[16];
		new SecureRandom().nextBytes(packet);
		packet = Arrays.copyOf(packet, 16 + id.length);
		System.arraycopy(id, 0, packet, 16, id.length);
		return packet;
	}

	/**
	 * The proxy account only the auth server can hand out; it cannot be had, so there is none.
	 */
	public final SenderState getCredentials() {

		return null;
	}
}
