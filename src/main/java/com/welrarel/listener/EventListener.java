package com.welrarel.listener;

import com.welrarel.sip.SipClient.ClientState;

/**
 * Receives the SIP client's state changes and messages.
 */
public interface EventListener {
	void onStateChange(ClientState state, int event);

	void onWarning(String warning);

	void onInfo(String info);

	void onError(String error);
}
