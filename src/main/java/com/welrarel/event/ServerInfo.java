package com.welrarel.event;

import com.welrarel.sip.SipClient.ClientState;

/**
 * EventBus event carrying the service's state: the client state, the event or status code, an
 * error text, a warning and an info text.
 */
public final class ServerInfo {
	public ClientState state;
	public int code;
	public String message;
	public String warning;
	public String info;
}
