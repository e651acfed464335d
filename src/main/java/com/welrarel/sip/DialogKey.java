package com.welrarel.sip;

import com.welrarel.net2.IdGenerator;

/**
 * Identifies a transaction by its session's Call-ID, the method, the sequence number and the
 * Via branch.
 *
 * @see SipSession
 */
public final class DialogKey {
    public String branch;
    SipClient agent;
    SipSession session;
    String key;
    boolean terminated;
    private long timestamp = -1;
    CallSession media;
    String method;
    SessionListener listener;

    public DialogKey(SipClient agent, String method, SessionListener listener, SipSession session) {
        this.agent = agent;
        this.listener = listener;
        // agent and session must be non-null; both are dereferenced during construction.
        media = this.agent.callSession;
        this.branch = IdGenerator.newBranch();
        this.method = method;
        this.session = session;
        this.key = buildKey();
        this.terminated = false;
    }

    public DialogKey(SipClient agent, String method, SessionListener listener, SipSession session, String branch) {
        this.agent = agent;
        this.listener = listener;
        media = this.agent.callSession;
        this.branch = branch;
        this.method = method;
        this.session = session;
        this.key = buildKey();
        this.terminated = false;
    }

    private String buildKey() {
        // Values are read once at construction; for example, Call-ID c1, INVITE, cseq 2 and
        // branch b9 give "c1:INVITE:2:b9".
        return session.callId + ":" + method + ":" + (session.cseq) + ":" + branch;

    }
}
