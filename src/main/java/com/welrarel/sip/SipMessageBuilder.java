package com.welrarel.sip;

import com.welrarel.net2.SipMessage;
import com.welrarel.net2.SipUtils;

/**
 * Writes the SIP requests and responses of a client: the dialog headers, ACK, BYE, final
 * responses and the SDP offer or answer. Call-ID is the session's call id, the From tag its
 * local tag and the Via branch its transaction's branch.
 */
public final class SipMessageBuilder {

    /**
     * The SIP credentials used in From, Contact and the digest.
     */
    public static final class Account {
        public String username;
        public String password;
    }

    public String domain;
    public String userAgent;
    public String localIp;
    public int localPort;
    public String contactUser;
    public String contactIp;
    public String contactUri;
    public Account account = new Account();

    public SipMessageBuilder(String domain, String userAgent, String localIp, int localPort, String username,
            String password) {
        this.domain = domain;
        this.userAgent = userAgent;
        this.localIp = localIp;
        this.localPort = localPort;
        account.username = username;
        account.password = password;
    }

    /**
     * Via, Max-Forwards, From, To, Call-ID, CSeq, Contact (and Expires for REGISTER), each ending in CRLF.
     */
    public final String buildHeaders(String domain, String user, String method, int expires, String branch,
            String fromTag, String toTag, int cseq, String callIdTag) {
        StringBuilder headers = new StringBuilder();
        headers.append("Via: SIP/2.0/UDP " + localIp + ":" + localPort + ";branch=" + branch + "\r\n");
        headers.append("Max-Forwards: 70\r\n");
        headers.append("From: <sip:" + account.username + "@" + domain + ">;tag=" + fromTag + "\r\n");
        headers.append("To: <sip:" + user + "@" + domain + ">");
        if (!SipUtils.isNullOrEmpty(toTag)) {
            headers.append(";tag=" + toTag);
        }
        headers.append("\r\nCall-ID: " + callIdTag + "\r\n");
        headers.append("CSeq: " + cseq + " " + method + "\r\n");
        headers.append("Contact: <sip:" + account.username + "@" + localIp + ":" + localPort + ">\r\n");
        if (method.equals("REGISTER")) {
            headers.append("Expires: " + expires + "\r\n");
        }
        return headers.toString();
    }

    /**
     * SDP offering PCMU on the given address and port.
     */
    public final String buildSdp(String ip, String port) {
        long id = System.currentTimeMillis() / 1000;
        return "v=0\r\no=- " + id + " " + id + " IN IP4 " + ip + "\r\ns=-\r\nc=IN IP4 " + ip + "\r\nt=0 0\r\n"
                + "m=audio " + port + " RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\na=sendrecv\r\n";
    }

    /**
     * BYE within the dialog, sent to the peer's Contact.
     */
    public final String buildBye(String user, String branch, String fromTag, String toTag, int cseq, String callIdTag,
            String nonce, int authType, String realm, String qop, String opaque) {
        return buildInDialog("BYE", user, branch, fromTag, toTag, cseq, callIdTag, nonce, authType, realm, qop, opaque);
    }

    /**
     * ACK for the INVITE response, with the INVITE's CSeq number.
     */
    public final String buildAck(String user, String branch, String fromTag, String toTag, int cseq,
            String callIdTag, String nonce, int authType, String realm, String qop, String opaque) {
        return buildInDialog("ACK", user, branch, fromTag, toTag, cseq, callIdTag, nonce, authType, realm, qop, opaque);
    }

    private String buildInDialog(String method, String user, String branch, String fromTag, String toTag, int cseq,
            String callIdTag, String nonce, int authType, String realm, String qop, String opaque) {
        String uri = "sip:" + (SipUtils.isNullOrEmpty(contactUri) ? user + "@" + domain : contactUri);
        StringBuilder request = new StringBuilder(method + " " + uri + " SIP/2.0\r\n");
        request.append(buildHeaders(domain, user, method, 0, branch, fromTag, toTag, cseq, callIdTag));
        if (!SipUtils.isNullOrEmpty(nonce)) {
            request.append(DigestAuth.buildAuthorization(authType, method, realm, account.username, account.password,
                    uri, nonce, qop, opaque)).append("\r\n");
        }
        return request.append("User-Agent: " + userAgent + "\r\nContent-Length: 0\r\n\r\n").toString();
    }

    /**
     * 200 OK to a request the peer sent within the dialog (BYE, CANCEL).
     */
    public final String buildFinalResponse(String user, String method, String branch, String fromTag, String toTag,
            int cseq, String callIdTag) {
        return "SIP/2.0 200 OK\r\nVia: SIP/2.0/UDP " + domain + ";branch=" + branch + "\r\n"
                + "From: <sip:" + user + "@" + domain + ">;tag=" + fromTag + "\r\n"
                + "To: <sip:" + account.username + "@" + domain + ">;tag=" + toTag + "\r\n"
                + "Call-ID: " + callIdTag + "\r\nCSeq: " + cseq + " " + method + "\r\nContent-Length: 0\r\n\r\n";
    }

    /**
     * 408 to an INVITE that was not answered in time.
     */
    public static String buildTimeout(SipMessage request, String remoteTag) {
        StringBuilder response = new StringBuilder("SIP/2.0 408 Request Timeout\r\n");
        response.append("Via: " + request.getHeader("Via") + "\r\n");
        response.append("From: " + request.getHeader("From") + "\r\n");
        response.append("To: " + request.getHeader("To"));
        if (!SipUtils.isNullOrEmpty(remoteTag)) {
            response.append(";tag=" + remoteTag);
        }
        return response.append("\r\nCall-ID: " + request.getHeader("Call-ID") + "\r\nCSeq: " + request.getHeader("CSeq")
                + "\r\nContent-Length: 0\r\n\r\n").toString();
    }
}
