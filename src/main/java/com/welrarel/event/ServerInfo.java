package com.welrarel.event;

import com.welrarel.sip.SipClient.ClientState;

/**
 * EventBus event carrying the service's state: address is the client state, port the event or
 * status code, host an error text, path a warning and scheme an info text.
 */
public final class ServerInfo {
	public ClientState address;
	public int port;
	public String host;
	public String path;
	public String scheme;
}
