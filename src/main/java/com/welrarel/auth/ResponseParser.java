/*
 * One shared parser checks a decrypted reply and splits it into '|' fields for the getters. parse
 * throws StatusException for null and AuthException when the reply does not start with '*'. It
 * takes the text between '*' and the first '#', and throws StatusException when the first field is
 * a known status word. UdpSession reads host and port from this same instance, so parse must
 * succeed before a UdpSession is built.
 */
package com.welrarel.auth;

import com.welrarel.errors.AuthException;
import com.welrarel.errors.StatusException;

public final class ResponseParser {

	private static ResponseParser instance;
	private String response = null;
	private String[] parts;
	public int errorCode = 0;
	private String message;

	public static ResponseParser getInstance() {

		
		if (instance == null) {

			instance = new ResponseParser();
		}
		return instance;
	}

	private ResponseParser() {
	}

	/**
	 * An out-of-range index gives "", which the numeric getters then reject with
	 * NumberFormatException.
	 */
	public final String getPart(int index) {

		if (this.parts.length > index) {
			return this.parts[index];
		}
		return "";
	}

	public final void parse(String packet) throws AuthException, StatusException {

		errorCode = 0;
		message = "";
		response = packet == null ? null : packet.trim();

		if (response == null) {
			// codeOf(null) returns -1, so a null reply throws StatusException with code -1.
			errorCode = StatusMessages.codeOf(response);
			throw new StatusException(errorCode);
		}

		if (response.indexOf('*') != 0) {
			throw new AuthException();
		}
		// "*host|5060|x|30#" gives getPart(0) "host", getPort() 5060 and getInterval() 30. Without
		// a '#', indexOf returns -1 and substring throws.
		parts = response.substring(response.indexOf('*') + 1, response.indexOf('#')).split("\\|");

		if (parts.length > 0) {
			if (StatusMessages.isKnownMessage(parts[0])) {

				errorCode = StatusMessages.codeOf(parts[0]);
				message = StatusMessages.messageOf(errorCode);
				throw new StatusException(errorCode);
			}
		}
		return;
	}

	public final int getPort() {
		return Integer.parseInt(getPart(1));
	}

	public final int getInterval() {
		return Integer.parseInt(getPart(3));
	}

	public final int getCount() {
		return Integer.parseInt(getPart(10));
	}

}
