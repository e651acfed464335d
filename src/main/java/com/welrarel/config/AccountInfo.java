package com.welrarel.config;

/**
 * The proxy account the server hands out: the media port range on the proxy and the packet
 * interval in milliseconds. Defaults serve the plain client.
 */
public final class AccountInfo {
	public int basePort = 10000;
	public int portRange = 1000;
	public int packetInterval = 20;
}
