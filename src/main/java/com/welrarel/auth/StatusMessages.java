/*
 * Maps the status words found in replies to numeric codes and back.
 */
package com.welrarel.auth;

import java.util.Hashtable;

public final class StatusMessages {

	public static String[] messages = new String[]{

			"WrongOpCode",
			"backdated",
			"inactive",
			"expired" ,
			"exceed",
			"No Operator Code",
			"Authenticating..",
			"Initializing..",
			"Network Error",
			"PermissionDenied"
			
	};

	private static Hashtable<String, Integer> codeByMessage = new Hashtable<>();
	private static Hashtable<Integer, String> messageByCode = new Hashtable<>();
	
	// codes start at 1, in the order of the messages
	static {

		// For example, "WrongOpCode" gets 1 and "PermissionDenied" gets 10.
		int index = 1;
		for (String message : messages) {

			codeByMessage.put(message, index);
			messageByCode.put(index, message);
			index++;
		}
	}

	public static int codeOf(String message) {

		if (message == null) {
			return -1;
		}
		// An unknown non-null message makes get return null, and unboxing it throws
		// NullPointerException, so callers check isKnownMessage first.
		return codeByMessage.get(message);
	}

	public static String messageOf(int code) {

		return messageByCode.get(code);
	}

	public static boolean isKnownMessage(String message) {

		// null counts as known, matching codeOf's -1 for null.
		return (message == null || codeByMessage.containsKey(message));
	}
	
}
