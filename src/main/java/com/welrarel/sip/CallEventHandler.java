package com.welrarel.sip;

import com.welrarel.sip.SipClient.ClientState;

/**
 * Receives the outcome of a SIP request and the state changes it causes.
 */
public interface CallEventHandler {
    void onStateChange(ClientState state, int statusCode);

    void onRequestSuccess(String sipMethod, int statusCode);

    void onRequestFailed(String sipMethod, int statusCode);
}
