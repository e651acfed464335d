/*
 * Checks DigestAuth against fixed expected digests and checks that the text SipMessageBuilder
 * produces for ACK, BYE, SDP bodies, final responses and timeouts reads back through SipMessage
 * with the same method, URI, branch, tags, CSeq and dialog id.
 */
package com.welrarel.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welrarel.net2.SipMessage;

import org.junit.Test;

/**
 * DigestAuth against RFC 2617's example, and SipMessageBuilder's output read back by SipMessage.
 */
public class SipMessageBuilderTest {

    /**
     * The length passed is the char count, which equals the byte count only because every message
     * in these tests is ASCII.
     */
    private static SipMessage parse(String text) {
        return new SipMessage(text.getBytes(), text.length());
    }

    @Test
    public void digestMatchesRfc2617() {
        // All arguments are the published example's values, so the response digest asserted below
        // is known in advance.
        String header = DigestAuth.buildAuthorization(DigestAuth.AuthType.WWW, "GET", "testrealm@host.com", "Mufasa",
                "Circle Of Life", "/dir/index.html", "dcd98b7102dd2f0e8b11d0f600bfb0c093", "auth",
                "5ccc069c403ebaf9f0171e9517f40e41", "0a4f113b");
        assertTrue(header, header.startsWith("Authorization: Digest username=\"Mufasa\""));
        assertTrue(header, header.contains("response=\"6629fae49393a05397450978507c4ef1\""));
        assertTrue(header, header.contains("nc=00000001, cnonce=\"0a4f113b\""));
        // Only the header name is checked for the PROXY type; empty strings are accepted where the
        // WWW case had values.
        assertTrue(DigestAuth.buildAuthorization(DigestAuth.AuthType.PROXY, "INVITE", "r", "u", "p", "sip:x", "n", "",
                "", "c").startsWith("Proxy-Authorization: Digest"));
    }

    @Test
    public void messagesParseBack() {
        SipMessageBuilder builder = new SipMessageBuilder("127.0.0.1", "Dialer/1", "127.0.0.2", 5060, "1001", "pw");
        String ack = builder.buildAck("555", "z9hG4bKabc", "from1", "to1", 7, "call1", null, 0, null, null, null);
        SipMessage message = parse(ack);
        assertEquals("ACK", message.getHeader("sip-msg"));
        assertEquals("sip:555@127.0.0.1", message.getHeader("sip-uri"));
        assertEquals("z9hG4bKabc", message.getHeader("branch"));
        assertEquals("from1", message.getHeader("from-tag"));
        assertEquals("to1", message.getHeader("to-tag"));
        // The dialog id joins Call-ID, from-tag and to-tag with colons; the final response below
        // gives the same order for its own two tags.
        assertEquals("call1:from1:to1", message.getDialogId(true));
        assertEquals("7", message.getHeader("cseq-number"));

        // Once contactUri is set, the request URI of the BYE is built from it rather than from the
        // callee and host.
        builder.contactUri = "127.0.0.1:5070";
        String bye = builder.buildBye("555", "z9hG4bKdef", "from1", "to1", 8, "call1", "n1", DigestAuth.AuthType.WWW,
                "realm", "auth", null);
        message = parse(bye);
        assertEquals("sip:127.0.0.1:5070", message.getHeader("sip-uri"));
        assertEquals("BYE", message.getHeader("cseq-method"));
        assertTrue(message.getHeader("Authorization").startsWith("Digest username=\"1001\""));

        // The SDP is parsed inside a 200 response so SipMessage extracts the RTP address, port and
        // payload type 0.
        String sdp = builder.buildSdp("127.0.0.2", "40000");
        message = parse("SIP/2.0 200 OK\r\nContent-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp);
        assertEquals("127.0.0.2", message.getHeader("rtp-send-ip"));
        assertEquals("40000", message.getHeader("rtp-send-port"));
        assertEquals("0", message.getHeader("rtp-payload-type"));

        message = parse(builder.buildFinalResponse("555", "BYE", "z9hG4bKx", "peer", "mine", 3, "call1"));
        assertEquals(200, message.statusCode);
        assertEquals("call1:peer:mine", message.getDialogId(true));

        // A null to-tag gives an INVITE without one, read back as an empty string; buildTimeout
        // then answers it with 408 and the supplied tag.
        SipMessage invite = parse("INVITE sip:555@127.0.0.1 SIP/2.0\r\n" + builder.buildHeaders("127.0.0.1", "555",
                "INVITE", 0, "z9hG4bKi", "from1", null, 1, "call2") + "Content-Length: 0\r\n\r\n");
        assertEquals("", invite.getHeader("to-tag"));
        message = parse(SipMessageBuilder.buildTimeout(invite, "late"));
        assertEquals(408, message.statusCode);
        assertEquals("late", message.getHeader("to-tag"));
    }
}
