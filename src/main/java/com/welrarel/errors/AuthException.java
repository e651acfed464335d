package com.welrarel.errors;

/**
 * Thrown for an auth answer that is not in the expected "*...#" form.
 */
public final class AuthException extends Exception {
	public int code;
}
