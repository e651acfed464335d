package com.welrarel.net2;

/**
 * Broadcast actions used inside the app.
 */
public final class Actions {
	public static final String dialerCredentialChanged = "com.welrarel.action.CREDENTIAL_CHANGED";
	public static final String sipRegister = "com.welrarel.action.SIP_REGISTER";
	public static final String vpnPing = "com.welrarel.action.VPN_PING";
}
