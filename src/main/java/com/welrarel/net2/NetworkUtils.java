package com.welrarel.net2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Network and telephony facts that go into the auth request.
 */
public final class NetworkUtils {

	@SuppressWarnings("deprecation")
	public static boolean isNetworkAvailable(ConnectivityManager connMgr) {
		if (connMgr == null)
			return false;
		NetworkInfo info = connMgr.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Mobile country code: the first three digits of the network operator, or "". */
	public static String getMcc(TelephonyManager telephony) {
		String operator = telephony == null ? null : telephony.getNetworkOperator();
		if (operator == null || operator.length() < 3)
			return "";
		return operator.substring(0, 3);
	}

	/** Mobile network code: the digits after the country code, or "". */
	public static String getMnc(TelephonyManager telephony) {
		String operator = telephony == null ? null : telephony.getNetworkOperator();
		if (operator == null || operator.length() < 4)
			return "";
		return operator.substring(3);
	}

	/** The active network's ConnectivityManager type, or -1 when there is none. */
	@SuppressWarnings("deprecation")
	public static int getNetworkTypeCode(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connMgr == null ? null : connMgr.getActiveNetworkInfo();
		return info == null ? -1 : info.getType();
	}

	/** The device id, or "0" where the platform withholds it. */
	@SuppressWarnings({"deprecation", "MissingPermission"})
	public static String getDeviceIdentifier(TelephonyManager telephony) {
		try {
			String id = telephony.getDeviceId();
			return id == null ? "0" : id;
		} catch (Exception e) {
			return "0";
		}
	}

	/** The SIM serial number, or "0" where the platform withholds it. */
	@SuppressWarnings({"deprecation", "MissingPermission"})
	public static String getSimIdentifier(TelephonyManager telephony) {
		try {
			String id = telephony.getSimSerialNumber();
			return id == null ? "0" : id;
		} catch (Exception e) {
			return "0";
		}
	}
}
