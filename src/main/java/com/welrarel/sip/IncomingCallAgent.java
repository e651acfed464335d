package com.welrarel.sip;

import com.welrarel.net.CodecSelector;
import com.welrarel.net2.SipMessage;
import com.welrarel.sip.SipClient.ClientState;

import java.util.Timer;

/**
 * Takes a call from the peer: on an INVITE it opens the media, creates the dialog, rings
 * (180 every 2 s) and reports STATE_INCOMING. SipService answers it; the peer's ACK stops the
 * 200 resends, its BYE or CANCEL (200, then 487 to the INVITE) ends the call.
 * <p/>
 * The dialog uses the peer's From tag on both sides (its To tag and our From tag), so
 * SipSession matches the peer's requests and the answers to ours alike.
 */
public final class IncomingCallAgent implements CallEventHandler {
    public SipClient agent;
    public SipSession inviteDialog;
    public SipMessage inviteMessage;

    public IncomingCallAgent(SipClient agent) {
        this.agent = agent;
    }

    /**
     * A new INVITE; a resend of the one in progress is ignored, any other INVITE while the client
     * is not idle and registered is answered 486.
     */
    public final synchronized void onInvite(SipMessage invite) {
        if (inviteDialog != null && invite.getHeader("Call-ID").equals(inviteDialog.callId)) {
            return;
        }
        if (inviteDialog != null || agent.state != ClientState.STATE_REGISTERED) {
            reply(invite, "486 Busy Here", null);
            return;
        }
        inviteMessage = invite;
        CallSession media = agent.callSession;
        media.openSession();
        int cseq = 1;
        try {
            cseq = Integer.parseInt(invite.getHeader("cseq-number"));
        } catch (Exception e) {
        }
        String tag = invite.getHeader("from-tag");
        inviteDialog = new SipSession(agent, "INVITE", this, invite.getHeader("from-user"), cseq,
                invite.getHeader("Call-ID"), tag, tag);
        SipMessageBuilder builder = media.requestBuilder;
        builder.contactUser = invite.getHeader("Contact-user");
        builder.contactIp = invite.getHeader("Contact-ip");
        builder.contactUri = builder.contactUser.isEmpty() ? builder.contactIp : builder.contactUser + "@" + builder.contactIp;
        if (invite.hasSdpBody()) {
            try {
                CodecSelector.select(Integer.parseInt(invite.getHeader("rtp-payload-type")));
            } catch (Exception e) {
            }
            try {
                media.setTarget(invite.getHeader("rtp-send-ip"), Integer.parseInt(invite.getHeader("rtp-send-port")));
            } catch (Exception e) {
            }
        }
        onStateChange(ClientState.STATE_INCOMING, 0);
        inviteDialog.retryTask = inviteDialog.new RingingResponseTask(invite);
        inviteDialog.timer = new Timer("Invite thread");
        inviteDialog.timer.schedule(inviteDialog.retryTask, 0L, 2000L);
    }

    /**
     * A message of the incoming dialog; throws when there is none or it is another dialog's.
     */
    public final synchronized void processMessage(SipMessage message) throws Exception {
        if (inviteDialog == null || !message.getHeader("Call-ID").equals(inviteDialog.callId)) {
            throw new Exception("Not the incoming dialog");
        }
        if (message.isSip && message.getHeader("sip-msg").equals("ACK")) {
            inviteDialog.cancelTimer();
        } else if (message.isSip && message.getHeader("sip-msg").equals("CANCEL")) {
            reply(message, "200 OK", inviteDialog.remoteTag);
            reply(inviteMessage, "487 Request Terminated", inviteDialog.remoteTag);
            endCall(0);
        } else if (!(message.isSip && message.getHeader("sip-msg").equals("INVITE"))) {
            inviteDialog.handleMessage(message);
        }
    }

    /**
     * A response to the request, its headers copied, with our To tag when given.
     */
    private void reply(SipMessage request, String status, String tag) {
        agent.sendText("SIP/2.0 " + status + "\r\nVia: " + request.getHeader("Via") + "\r\nFrom: " + request.getHeader("From")
                + "\r\nTo: " + request.getHeader("To") + (tag == null ? "" : ";tag=" + tag) + "\r\nCall-ID: "
                + request.getHeader("Call-ID") + "\r\nCSeq: " + request.getHeader("CSeq") + "\r\nContent-Length: 0\r\n\r\n");
    }

    /**
     * Ends the incoming call and goes back to the registration's state.
     */
    private void endCall(int statusCode) {
        synchronized (this) {
            if (inviteDialog == null) {
                return;
            }
            inviteDialog.stop();
            inviteDialog = null;
            inviteMessage = null;
        }
        agent.callSession.stop();
        onStateChange(ClientState.STATE_CALL_END, statusCode);
        onStateChange(agent.userAgent.registration != null ? ClientState.STATE_REGISTERED : ClientState.STATE_UNREGISTERED, 0);
    }

    @Override
    public final void onStateChange(ClientState state, int statusCode) {
        // a call refused with 480 has ended already: the client stays where the end put it
        if (state == ClientState.STATE_CONNECTED && inviteDialog == null) {
            return;
        }
        agent.setState(state, statusCode);
        if (state == ClientState.STATE_CONNECTED) {
            agent.callSession.startStream();
        }
    }

    @Override
    public final void onRequestSuccess(String sipMethod, int statusCode) {
        endCall(statusCode);
    }

    @Override
    public final void onRequestFailed(String sipMethod, int statusCode) {
        endCall(statusCode);
    }
}
