package com.welrarel.config;

/**
 * One call log row: its _id, the callee's name and number, the call type, the number type, the
 * date and the duration; checked is the row's check box.
 */
public final class SessionInfo {
	public int id;
	public String name;
	public String number;
	public int callType;
	public String numberType;
	public String dateTime;
	public String duration;
	public boolean checked;
}
