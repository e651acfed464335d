package com.welrarel.config;

/**
 * One call log row: code is _id, user the name, token the number, port the call type, name the
 * number type, extra the date, address the duration; enabled is the row's check box.
 */
public final class SessionInfo {
	public int code;
	public String user;
	public String token;
	public int port;
	public String name;
	public String extra;
	public String address;
	public boolean enabled;
}
