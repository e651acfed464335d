/*
 * Parses one SIP message from raw bytes into a map keyed by upper-cased names, which callers read
 * through getHeader or getHeaderValue. The constructor calls parseMessage, which classifies the
 * first line, stores each header and SDP line, and then derives extra keys such as FROM-USER,
 * TO-TAG, CSEQ-METHOD, BRANCH, VIA-IP, RTP-SEND-PORT and CONTACT-IP. The derived parsers only read
 * entries the line loop has already stored, so they must run after it. The public flags valid,
 * isSip, statusCode and annexB are set as side effects of that single pass.
 */
package com.welrarel.net2;

import java.util.Hashtable;

public final class SipMessage {

	private Hashtable<String, String> m_headers;

	/**
	 * Holds the text re-encoded with the platform default charset, a new array rather than the
	 * caller's buffer slice.
	 */
	byte[] m_rawBytes;

	public int statusCode;

	String reason;

	/**
	 * Starts true and stays true only when the first token begins with "SIP/", which is a status
	 * line; request lines and unreadable first lines set it false.
	 */
	public boolean valid;

	public boolean annexB;

	/**
	 * Set only by parseSipLine, so it stays false for status lines and is true only for a request
	 * line ending in a SIP version token.
	 */
	public boolean isSip;

	public SipMessage(byte[] buffer, int length) {
		valid = true;

		String message = new String(buffer, 0, length);

		m_rawBytes = message.getBytes();

		m_headers = new Hashtable<String, String>();

		parseMessage(message);
	}

	/**
	 * Upper-casing makes lookups case-insensitive, and a repeated header name overwrites the
	 * earlier value, so the last occurrence wins.
	 */
	private void putHeader(String name, String value) {
		m_headers.put(name.toUpperCase(), value);
	}

	/**
	 * The match is case-sensitive, so a Content-Type written as "TEXT/PLAIN" gives false.
	 */
	private boolean isTextPlain() {
		String contenttype = getHeaderValue("Content-Type");
		if (contenttype.length() == 0)
			return false;
		try {
			if( contenttype.contains("text/plain") )
			{
				return true;
			}
		} catch (Exception ex) {
			return false;
		}
		return false;
	}

	private void parseProxyAuthenticate() {
		String dataRaw = getHeader("Proxy-Authenticate");
		if (SipUtils.isNullOrEmpty(dataRaw))
			return;
		// Splitting on commas and spaces turns 'Digest realm="r", nonce="n"' into the entries
		// DIGEST=Digest, REALM=r and NONCE=n; bare tokens map to themselves, and quotes are
		// removed from values.
		String[] pairs = dataRaw.split(",| ");
		for (int i = 0; i < pairs.length; i++) {
			String[] keyValue = pairs[i].trim().split("=");
			if (keyValue.length == 1)
				m_headers.put(keyValue[0].toUpperCase(), keyValue[0]);
			else if (keyValue.length > 1) {
				m_headers.put(keyValue[0].toUpperCase(), keyValue[1].replaceAll("\"", ""));
			}
		}
	}

	/**
	 * Method for parse message
	 * 
	 * @param message
	 *            - message for parse
	 */
	private void parseMessage(String message) {
		String[] lines = message.split("\r\n");
		if (lines.length > 0) {
			String sip = "";
			String[] firstLineTokens = lines[0].split(" ");
			if (firstLineTokens.length == 0) {
				valid = false;
				return;
			}

			try {
				// For "SIP/2.0 200 OK" this yields "SIP"; for "INVITE sip:u@h SIP/2.0" indexOf
				// returns -1, substring throws, and the catch below treats the line as a request.
				sip = firstLineTokens[0].substring(0,
						firstLineTokens[0].indexOf("/"));
				if (!sip.equals("SIP")) {
					valid = false;
					boolean result = parseSipLine(message);
					if (!result) {
						// An unrecognised first line stops parsing here, leaving only valid=false
						// and the raw bytes.
						return;
					}
				}
			} catch (Exception e) {
				valid = false;
				boolean result = parseSipLine(message);
				if (!result) {
					return;
				}
			}
			// try to get status code
			try {
				// A request line puts the URI in this slot, so requests end up with -1.
				statusCode = Integer.parseInt(firstLineTokens[1]);
			} catch (Exception ex) {
				// if there's no status code then we put an invalid value
				statusCode = -1;
			}

			// get reason phrase
			reason = "";
			// Joins the tokens after the status code, so "SIP/2.0 404 Not Found" gives "Not
			// Found"; for a request this collects the version token.
			for (int i = 2; i < firstLineTokens.length; i++) {
				if (i != 2)
					reason += " ";
				reason += firstLineTokens[i];
			}

			for (int i = 1; i < lines.length; i++) {
				try {
					// The blank line between headers and body ends parsing only for a text/plain
					// MESSAGE request, whose remaining lines are joined with "\n" into MSG_BODY;
					// otherwise the blank line is skipped and body lines such as SDP go through
					// the same loop.
					if (lines[i].length() == 0 && isTextPlain()
							&& getHeaderValue("sip-msg").equalsIgnoreCase("MESSAGE")) {
						StringBuilder msg = new StringBuilder();
						int j = i + 1;
						int first = j;
						for (; j < lines.length; j++) {
							if(j != first)
							{
								msg.append("\n");
							}
							msg.append(lines[j]);
						}						
						if (msg.length() > 0) {
							putHeader("msg_body", msg.toString());
						}
						break;
					}
				} catch (Exception ex) {
					continue;
				}

				try {
					// SDP lines like "a=sendrecv" are stored under their one-letter key, and
					// repeats are appended with a space, so two a= lines become "sendrecv
					// annexb=no" under A.
					if (lines[i].length() > 1 && lines[i].charAt(1) == '=') {
						String value = lines[i].substring(2).trim();
						if (m_headers.containsKey(lines[i].substring(0, 1)
								.toUpperCase())) {
							value = getHeaderValue(lines[i]
									.substring(0, 1).toUpperCase())
									+ " "
									+ lines[i].substring(2).trim();
						}
						putHeader(lines[i].substring(0, 1), value);
					}

					// Any line containing a colon is also stored as a header, so an SDP line such
					// as "a=rtpmap:..." also lands under the key before its colon.
					if (lines[i].indexOf(':') != -1) {
						putHeader(
								lines[i].substring(0, lines[i].indexOf(':'))
										.toUpperCase(), lines[i].substring(
										lines[i].indexOf(':') + 1).trim());
					}
				} catch (Exception ex) {
					continue;
				}
			}

			// These derived parsers depend on entries stored by the loop above, so they must stay
			// after it.
			parseProxyAuthenticate();

			parseWwwAuthenticate();

			parseVia();

			// For "<sip:u@h:5060>;tag=t1" the split gives "", sip, u, h, 5060, "", tag, t1, so the
			// tag sits at index 7; without a port, index 4 is empty and the tag moves to index 6.
			String[] fromTokens = getHeaderValue("From").split("<|:|@|>|;|=");
			try {
				m_headers.put("from-user".toUpperCase(), fromTokens[2]);

				if (fromTokens.length > 4 && fromTokens[4].length() > 0) {
					m_headers.put("from-ip".toUpperCase(), fromTokens[3] + ":"
							+ fromTokens[4]);
					m_headers.put("from-tag".toUpperCase(), fromTokens[7]);
				}

				else {
					m_headers.put("from-ip".toUpperCase(), fromTokens[3]);
					m_headers.put("from-tag".toUpperCase(), fromTokens[6]);
				}
			} catch (Exception ex) {
			}

			String[] toTokens = getHeaderValue("To").split("<|:|@|>|;|=");
			try {
				m_headers.put("to-user".toUpperCase(), toTokens[2]);

				if (toTokens.length > 4 && toTokens[4].length() > 0)
					m_headers.put("to-ip".toUpperCase(), toTokens[3] + ":"
							+ toTokens[4]);
				else {
					m_headers.put("to-ip".toUpperCase(), toTokens[3]);
				}
				// Unlike From, a To without a tag such as "<sip:u@h:5060>" splits into only five
				// tokens, so TO-TAG is set only when tag tokens are present.
				if (toTokens.length > 6) {
					if (toTokens[4].length() > 0) {
						m_headers.put("to-tag".toUpperCase(), toTokens[7]);
					} else
						m_headers.put("to-tag".toUpperCase(), toTokens[6]);
				}
			} catch (Exception ex) {
			}

			// "1 INVITE" gives CSEQ-NUMBER 1 and CSEQ-METHOD INVITE.
			String[] cseqTokens = getHeaderValue("CSeq").split(" ");
			try {
				m_headers.put("cseq-number".toUpperCase(), cseqTokens[0]);
				m_headers.put("cseq-method".toUpperCase(), cseqTokens[1]);
			} catch (Exception ex) {
			}

			parseSdp();

			parseContact();

		}
	}

	private void parseWwwAuthenticate() {
		String dataRaw = getHeader("WWW-Authenticate");
		if (SipUtils.isNullOrEmpty(dataRaw))
			return;
		String[] pairs = dataRaw.split(",| ");
		for (int i = 0; i < pairs.length; i++) {
			String[] keyValue = pairs[i].trim().split("=");
			if (keyValue.length == 1)
				m_headers.put(keyValue[0].toUpperCase(), keyValue[0]);
			else if (keyValue.length > 1) {
				m_headers.put(keyValue[0].toUpperCase(), keyValue[1].replaceAll("\"", ""));
			}
		}
	}

	/**
	 * Succeeds when the third first-line token starts with "SIP/", storing the method as SIP-MSG
	 * and the request URI as SIP-URI; the MESSAGE body check in parseMessage relies on SIP-MSG.
	 */
	private boolean parseSipLine(String message) {
		String[] lines = message.split("\r\n");
		if (lines.length > 0) {
			String[] firstLineTokens = lines[0].split(" ");
			try {
				String sip = firstLineTokens[2].substring(0,
						firstLineTokens[2].indexOf("/"));
				if (sip.equals("SIP")) {
					isSip = true;
					m_headers.put("sip-msg".toUpperCase(), firstLineTokens[0]);
					m_headers.put("sip-uri".toUpperCase(), firstLineTokens[1]);
				} else {
					isSip = false;
				}
			} catch (Exception e) {
				isSip = false;
			}
		} else {
			isSip = false;
		}
		return isSip;
	}

	private void parseContact() {
		String dataRaw = getHeader("contact");
		if (SipUtils.isNullOrEmpty(dataRaw))
			return;
		// For "<sip:u@h:5060>;expires=60" the tokens are "", sip:u@h:5060, "", expires=60, and the
		// first token starting with "sip:" is taken as the URI.
		String[] tokens = dataRaw.split("<|>|;| ");
		String sipUri = null;
		for (int i = 0; i < tokens.length; i++) {
			if (!tokens[i].isEmpty()
					&& (tokens[i].matches("sip:(.*)@(.*)") || tokens[i]
							.matches("sip:(.*)"))) {
				sipUri = tokens[i];
				break;
			}
		}
		if (sipUri == null) {
			return;
		}
		ContactInfo contactInfo = new ContactInfo();
		sipUri.replace("<", "");
		sipUri.replace(">", "");
		// With a user part, "sip:u@h:5060" splits into sip, u, h, 5060, giving user u and address
		// "h:5060"; without '@', "sip:h:5060" gives host h and port 5060.
		String[] parts = sipUri.split("@");
		if (parts.length == 1) {
			String[] comps = sipUri.split("<|:|>");
			contactInfo.user = "";
			if (comps.length < 3) {
				contactInfo.host = comps[1];
				contactInfo.port = "";
				contactInfo.address = contactInfo.host;
			} else {
				contactInfo.host = comps[1];
				contactInfo.port = comps[2];
				contactInfo.address = contactInfo.host + ":"
						+ contactInfo.port;
			}
		} else if (parts.length == 2) {
			String[] comps = sipUri.split("<|:|@|>");
			contactInfo.user = comps[1];
			contactInfo.host = comps[2];
			if (comps.length < 4) {
				contactInfo.port = "";
				contactInfo.address = contactInfo.host;
			} else {
				contactInfo.address = comps[3];
				contactInfo.address = contactInfo.host + ":"
						+ contactInfo.address;
			}
		}
		m_headers.put("Contact-user".toUpperCase(), contactInfo.user);
		m_headers.put("Contact-ip".toUpperCase(), contactInfo.address);
		// The last token is taken as the expiry; text after its first '=' is kept, and a token
		// without '=' is kept whole.
		if (tokens.length > 1)
		{
			String expire = tokens[tokens.length - 1];
			m_headers.put("Contact-expire".toUpperCase(),
					expire.substring(expire.indexOf('=') + 1));
		}
	}

	private void parseSdp() {
		if (!hasSdpBody())
			return;

		// "IN IP4 h" gives RTP-SEND-IP h, the last token of the c= line.
		String s = getHeaderValue("c");
		if (s.length() > 0) {
			String[] tokens = s.split(" ");
			try {
				m_headers.put("rtp-send-ip".toUpperCase(),
						tokens[tokens.length - 1]);
			} catch (Exception ptie) {
			}
		}

		s = getHeaderValue("m");
		if (s.length() > 0) {
			// For "audio 4000 RTP/AVP 18 0 101" the port is 4000, and the first payload token
			// equal to 97, 18, 0 or 3 in m-line order is stored, here 18; a non-numeric token
			// throws and ends the scan.
			String[] tokens = s.split(" ");
			try {
				m_headers.put("rtp-send-port".toUpperCase(), tokens[1]);
				for (int i = 3; i < tokens.length; i++) {
					if (Integer.parseInt(tokens[i]) == 97) {
						m_headers.put("rtp-payload-type".toUpperCase(),
								tokens[i]);
						break;
					} else if (Integer.parseInt(tokens[i]) == 18) {
						m_headers.put("rtp-payload-type".toUpperCase(),
								tokens[i]);
						break;
					} else if (Integer.parseInt(tokens[i]) == 0) {
						m_headers.put("rtp-payload-type".toUpperCase(),
								tokens[i]);
						break;
					} else if (Integer.parseInt(tokens[i]) == 3) {
						m_headers.put("rtp-payload-type".toUpperCase(),
								tokens[i]);
						break;
					}
				}
			} catch (Exception ptie) {
			}
		}
		s = getHeaderValue("a");
		// annexB defaults to true and becomes false only if the combined a= values contain
		// "annexb=no" in any case.
		if (s.toLowerCase().contains("annexb=no")) {
			this.annexB = false;
		} else {
			this.annexB = true;
		}
	}

	private static final class ContactInfo {
		String user = "";

		String host = "";

		String port = "";

		String address = "";
	}

	private void parseVia() {
		String s = getHeaderValue("Via");
		// For "SIP/2.0/UDP h:5060;branch=z9;rport" this yields BRANCH z9, VIA-IP h and VIA-PORT
		// 5060, plus RPORT mapped to itself; a sent-by value without a port throws at comps[1], so
		// the parameters are then not stored.
		String[] tokens = s.split(";");
		for (int i = 1; i < tokens.length; i++) {
			if (tokens[i].contains("branch=")) {
				m_headers.put("branch".toUpperCase(), tokens[i]
						.substring(tokens[i].indexOf("=") + 1));
				break;
			}
		}
		String[] hostTokens = tokens[0].split(" ");
		try {
			String[] comps = hostTokens[hostTokens.length - 1].split(":");
			m_headers.put("via-ip".toUpperCase(), comps[0]);
			m_headers.put("via-port".toUpperCase(), comps[1]);
			for (int i = 1; i < tokens.length; i++) {
				comps = tokens[i].split("=");
				if (comps.length == 2)
					m_headers.put(comps[0].toUpperCase(), comps[1]);
				else if (comps.length == 1)
					m_headers.put(comps[0].toUpperCase(), comps[0]);
			}
		} catch (Exception s2) {
		}
	}

	public final String getHeader(String name) {
		String uname = name.toUpperCase();
		String s = m_headers.get(uname);
		if (s == null)
			return "";
		else
			return s;
	}

	/**
	 * Produces "callid:fromtag:totag", or "callid:fromtag:" with a trailing colon when toTag is
	 * false.
	 */
	public final String getDialogId(boolean toTag) {
		return getHeaderValue("Call-ID") + ":" + getHeaderValue("from-tag")
				+ ":" + (toTag ? getHeaderValue("to-tag") : "");
	}

	public final boolean hasSdpBody() {
		String s = getHeaderValue("Content-Type");
		if (s.length() == 0)
			return false;

		try {
			// The subtype after the first '/' must be exactly "sdp", so "application/sdp" matches;
			// without a '/', the whole value is compared.
			String tmp = s.substring(s.indexOf('/') + 1, s.length());
			if (tmp.equals("sdp"))
				return true;
		} catch (Exception ex) {
		}

		return false;
	}

	public final String getHeaderValue(String key) {
		key = key.toUpperCase();
		String s = m_headers.get(key);

		if (s == null)
			return "";
		else
			return s;
	}
}
