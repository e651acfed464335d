package com.welrarel.sip;

import com.welrarel.net2.IdGenerator;

/**
 * Identifies a dialog by the transaction tag, method, sequence number and call id.
 *
 * @see SipSession
 */
public final class DialogKey {
    public String callId;
    SipClient agent;
    SipSession transaction;
    String key;
    boolean terminated;
    private long timestamp = -1;
    CallSession account;
    String target;
    SessionListener listener;

    public DialogKey(SipClient agent, String method, SessionListener listener, SipSession transaction) {
        this.agent = agent;
        this.listener = listener;
        // agent and transaction must be non-null; both are dereferenced during construction.
        account = this.agent.callSession;
        this.callId = IdGenerator.newCallId();
        this.target = method;
        this.transaction = transaction;
        this.key = buildKey();
        this.terminated = false;
    }

    public DialogKey(SipClient agent, String method, SessionListener listener, SipSession transaction, String callID) {
        this.agent = agent;
        this.listener = listener;
        account = this.agent.callSession;
        this.callId = callID;
        this.target = method;
        this.transaction = transaction;
        this.key = buildKey();
        this.terminated = false;
    }

    private String buildKey() {
        // Values are read once at construction; for example, tag t1, INVITE, cseq 2 and call id c9
        // give "t1:INVITE:2:c9".
        return transaction.localTag + ":" + target + ":" + (transaction.cseq) + ":" + callId;

    }
}
