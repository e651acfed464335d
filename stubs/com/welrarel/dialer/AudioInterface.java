package com.welrarel.dialer;

/**
 * STAND-IN for the maker's native library (libwelrarel), which cannot be had here. The real
 * library holds the key data behind AuthSession and the offline auth generator. This stand-in
 * reports the library absent: it yields no key data and no answer, so the licence check refuses.
 */
public final class AudioInterface {

	private AudioInterface() {
	}

	/** The library's key data: absent. */
	public static byte[] a() throws Exception {
		throw new Exception("native library absent");
	}

	/** The offline generator's answer: none. */
	public static String a(String seed, int code, int mcc, int mnc, int version, int networkType,
			long token, int attempt) {
		return null;
	}
}
