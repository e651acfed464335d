package com.elsavio.services;

import android.content.Intent;
import android.text.TextUtils;

import com.welrarel.sip.SipService;

/**
 * The app's SIP service. The offline auth request goes out as an in-app broadcast for the app's
 * messaging side to carry to the auth server; the answer comes back to onStartCommand under
 * "fbase_auth_response". No server answers here, so no answer comes.
 */
public class AppService extends SipService {

	public static final String ACTION_AUTH_REQUEST = "com.elsavio.action.AUTH_REQUEST";

	/**
	 * message is the encoded request, from the operator code; without either nothing is sent.
	 */
	@Override
	public void onMessage(String message, String from) {
		if (TextUtils.isEmpty(message) || TextUtils.isEmpty(from))
			return;
		sendBroadcast(new Intent(ACTION_AUTH_REQUEST).setPackage(getPackageName())
				.putExtra("request", message).putExtra("from", from));
	}
}
