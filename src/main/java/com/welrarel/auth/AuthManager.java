/*
 * Builds and encrypts the authentication request, decrypts replies, and owns the UDP keep-alive
 * session. The constructor creates a handshake client and an AuthSession, and both
 * buildAuthRequest and decryptToString go through that AuthSession's cipher. startSession calls
 * stopSession first, which marks the old UdpSession failed, cancels its repeating ping alarm,
 * unregisters its receiver and clears channel. After that, startSession builds a new UdpSession
 * for any non-null host.
 */
package com.welrarel.auth;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.welrarel.app.AppContext;
import com.welrarel.listener.AuthListener;
import com.welrarel.errors.RetryException;
import com.welrarel.net2.Actions;
import com.welrarel.net2.NetworkUtils;
import com.welrarel.net2.SipUtils;
import com.welrarel.sip.SipClient;

import java.util.Random;

public final class AuthManager {

	private Context context;

	public SharedPreferences prefs;
	public VpnHandshakeClient config;
	public AuthSession authSession;
	public UdpSession channel;

	public AuthListener listener;

	public AuthManager(AuthListener listener, Context context) {

		this.context = context;
		this.listener = listener;
		config = new VpnHandshakeClient(context);
		authSession = new AuthSession(context);
		prefs = context.getSharedPreferences("PREF_AUTH", 0);
	}

	/**
	 * Decrypts the whole payload with the AuthSession key and turns the bytes into text with the
	 * platform default charset.
	 */
	public final String decryptToString(byte[] payload) {

		byte[] decrypted = authSession.decrypt(payload, payload.length);
		// null when it does not decrypt; the parser refuses a null answer.
		String result = decrypted == null ? null : new String(decrypted);

		return result;
	}

	/**
	 * A null host is ignored and leaves any current channel running.
	 */
	public final void startSession(SipClient host) {

		if (host == null) {
			return;
		}
		// After this call, channel is null, or it is marked failed if the teardown threw, so one
		// of the two branches below always builds the new session.
		stopSession();

		if (channel == null) {

			channel = new UdpSession(config, host);

		} else if (channel.failed) {

			channel = new UdpSession(config, host);
		}
		return;
	}

	/**
	 * Builds the plain request "*getauthInfo|...", with fields joined by '|' and closed by '#',
	 * then encrypts it. Any failure, including an empty user code, gives an empty array instead of
	 * an exception.
	 */
	public final byte[] buildAuthRequest() {

		try {

			AuthSession session = this.authSession;
			String userCode = AuthSession.currentCodeString();
			String mcc = NetworkUtils.getMcc((TelephonyManager) session.context.getSystemService(Context.TELEPHONY_SERVICE));
			String mnc = NetworkUtils.getMnc((TelephonyManager) session.context.getSystemService(Context.TELEPHONY_SERVICE));
			int networkType = NetworkUtils.getNetworkTypeCode(session.context);

			// This is the same override as in AuthSession.collectDeviceInfo: 21 for appCode 325,
			// 20 for the alternate build, and otherwise the measured network code.
			if (AppContext.appCode == 325) {

				networkType = 21;

			} else if (AppContext.isAltBuild()) {

				networkType = 20;

				if (!TextUtils.isEmpty(mcc) && !TextUtils.isEmpty(mnc)) {

					if (mcc.equals("424")) {

						if (!mnc.equals("02") && !mnc.equals("2") && !mnc.equals("03")) {

							mnc.equals("3");
						}
					}
				}
			}

			TelephonyManager telephony = (TelephonyManager) session.context.getSystemService(Context.TELEPHONY_SERVICE);
			// An empty user code aborts through RetryException, which the catch below turns into
			// an empty result.
			if (userCode.length() == 0) {

				throw new RetryException();
			}

			StringBuffer buffer = new StringBuffer();

			// random prefix of 2 to 6 upper-case letters
			int prefixLength = new Random().nextInt(5) + 2;
			for (int i = 0; i < prefixLength; ++i) {

				// A fresh Random is made per letter, and nextInt(26) + 'A' keeps each character in
				// A to Z.
				buffer.append((char) (new Random().nextInt(26) + 'A'));
			}
			buffer.append("*getauthInfo");
			buffer.append("|");
			buffer.append(userCode);
			buffer.append("|");
			buffer.append(mcc);
			buffer.append("|");
			buffer.append(mnc);
			buffer.append("|");
			// An empty token is sent as "0", although the AuthSession constructor fills it with a
			// random long.
			buffer.append(session.authToken.length() == 0 ? "0" : session.authToken);
			buffer.append("|");
			buffer.append(SipUtils.getAppVersionName(session.context));
			buffer.append("|");
			buffer.append("Android");
			buffer.append("|");
			String manufacturer = Build.MANUFACTURER;
			String model = Build.MODEL;
			// Keeps the maker from appearing twice: manufacturer "Acme" with model "Acme X1" gives
			// "Acme X1", and with model "X1" it also gives "Acme X1".
			buffer.append(!model.startsWith(manufacturer) ? manufacturer + " " + model : model);
			buffer.append('|');
			buffer.append(Integer.toString(networkType));
			buffer.append('|');
			buffer.append(NetworkUtils.getDeviceIdentifier(telephony));
			buffer.append('|');
			buffer.append(NetworkUtils.getSimIdentifier(telephony));
			buffer.append('|');
			buffer.append("1");
			buffer.append("#");

			// pad to a multiple of 16 bytes
			for (int length = buffer.length(); length % 16 != 0; length++) {

				// Padding counts characters, for example 37 plus 11 spaces gives 48. The byte
				// length is a multiple of 16 only while every character encodes as one byte.
				buffer.append(' ');
			}

			byte[] body = String.valueOf(buffer).getBytes();
			return this.authSession.encrypt(body);

		} catch (Exception exception) {

			exception.printStackTrace();
			return new byte[0];
		}
	}

	/**
	 * Marks the channel failed before any teardown step, so a later startSession rebuilds it even
	 * if a step below throws and the exception is swallowed.
	 */
	public final void stopSession() {
		try {
			if (channel != null) {

				UdpSession session = channel;
				session.failed = true;

				if (session.hostContext != null) {

					Intent intent = new Intent(Actions.vpnPing);
					// This PendingIntent has the same action, request code 0 and flags as the one
					// UdpSession scheduled, which is what lets cancel find that alarm.
					PendingIntent pending = PendingIntent.getBroadcast(session.hostContext.context, 0, intent, 0);
					((AlarmManager) session.hostContext.context.getSystemService(Context.ALARM_SERVICE)).cancel(pending);
				}

				if (session.hostContext != null) {

					session.hostContext.context.unregisterReceiver(session.alarmReceiver);
				}

				channel = null;
			}

		} catch (Exception e) {

		}
		return;
	}

}
