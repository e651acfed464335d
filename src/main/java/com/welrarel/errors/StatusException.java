package com.welrarel.errors;

/**
 * Thrown when the auth answer carries a known status, such as a licence refusal.
 */
public final class StatusException extends Exception {
	public int errorCode;

	public StatusException(int errorCode) {
		this.errorCode = errorCode;
	}
}
