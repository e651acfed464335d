package com.welrarel.config;

/**
 * What the auth server returns for the SIP client: the proxy account (sender) and the session
 * value the client runs under (checker.value).
 */
public final class SenderState {
	public AccountInfo sender;
	public final Checker checker = new Checker();

	public static final class Checker {
		public int value;
	}
}
