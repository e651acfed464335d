/*
 * Holds the key material and cipher for authentication traffic, and builds the numeric device
 * report. The constructor reads bytes from AudioInterface.a(), decodes them to text, splits it on
 * spaces and keeps the non-empty words as tokens. The bytes of token 2 become secretKey, and the
 * other tokens, minus 2 and 3, form orderedTokens, from which selectKeyIndex picks currentKey. If
 * loading the library fails, the constructor returns early with no key, so encrypt then gives an
 * empty array and decrypt gives null.
 */
package com.welrarel.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.welrarel.app.AppContext;
import com.welrarel.dialer.AudioInterface;
import com.welrarel.errors.RetryException;
import com.welrarel.net2.NetworkUtils;
import com.welrarel.net2.SipUtils;
import com.welrarel.sip.SipAccount;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class AuthSession {

	public Context context;
	private Random random;

	public static final int[] emptyKeys = new int[0];
	public static final int[] emptyOrder = new int[0];
	private int[] keyOrder;

	private short keyIndex;
	public String currentKey;
	private short keyStep;
	private String[] tokens;
	private String[] orderedTokens;
	private SecretKeySpec secretKey;

	String authToken = "";

	private SharedPreferences prefs;
	private DatagramSocket socket = null;

	public AuthSession(Context context) {

		this.context = context;
		// The token is a random long in decimal and may be negative; collectDeviceInfo parses it
		// back with Long.parseLong.
		this.authToken = Long.toString(new SecureRandom().nextLong());
		prefs = context.getSharedPreferences("AUTH_PREF", 0);
		random = new Random();
		this.keyOrder = emptyKeys;

		byte[] library;
		try {

			library = AudioInterface.a();

		} catch (Exception exception) {

			// Authentication may run on a worker thread; a toast must be shown from the main one.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, "Failed to load library. Please restart the application.", Toast.LENGTH_SHORT).show();
				}
			});
			return;
		}
		String[] segments = SipUtils.decodeText(library).split(" ");

		// Counting first sizes tokens exactly: "a  b c" splits into "a", "", "b", "c" and gives 3
		// tokens.
		int count = 0;
		for (int i = 0; i < segments.length; ++i) {
			if ((segments[i] == null) || (segments[i].isEmpty())) {
				continue;
			}
			count++;
		}

		tokens = new String[count];
		int index = 0;
		for (int i = 0; i < segments.length; ++i) {
			if ((segments[i] == null) || (segments[i].isEmpty())) {
				continue;
			}
			tokens[index] = segments[i];
			index++;
		}

		// every token except the ones at positions 2 and 3
		orderedTokens = new String[tokens.length - 2];
		int cursor = 0;
		// Needs at least four tokens. With fewer, this copy or tokens[2] throws and the
		// constructor fails.
		for (int i = 0; i < tokens.length; ++i) {
			if ((i != 2) && (i != 3)) {
				if (!tokens[i].isEmpty()) {
					orderedTokens[cursor] = tokens[i];
					cursor++;
				}
			}
		}
		selectKeyIndex();
		secretKey = new SecretKeySpec(tokens[2].getBytes(), new String(new char[]{}));

		try {

			this.socket = new DatagramSocket();
			this.socket.setSoTimeout(5000);

		} catch (SocketException exception) {

		}
		return;
	}

	/**
	 * Even ids start at the last ordered token with keyStep -1, and odd ids at the middle with
	 * keyStep 1. For 7 ordered tokens, id 10 gives index 6 and id 11 gives index 3.
	 */
	public final void selectKeyIndex() {

		int userId = SipAccount.fromPreferences().parseUserId();
		if ((userId % 2) == 0) {

			keyIndex = (short) (orderedTokens.length - 1);
			keyStep = -1;

		} else {

			keyIndex = (short) (orderedTokens.length / 2);
			keyStep = 1;
		}

		currentKey = orderedTokens[keyIndex];
		return;
	}


	/**
	 * Encrypts the whole array with secretKey, using a fresh Cipher on each call so no cipher
	 * state is shared between callers.
	 */
	public final byte[] encrypt(byte[] data) {

		byte[] result = null;
		try {

			Cipher cipher = Cipher.getInstance(new String(new char[]{}));
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
			result = cipher.doFinal(data);

		} catch (Exception exception) {

			// No cipher without the library's key: an empty request, as buildAuthRequest's failures.
			result = new byte[0];
		}
		return result;
	}

	/**
	 * Only the first length bytes are decrypted; a bad block size or bad padding gives null
	 * instead of an exception.
	 */
	public final byte[] decrypt(byte[] payload, int length) {

		Cipher cipher = null;
		try {

			cipher = javax.crypto.Cipher.getInstance(new String(new char[]{}));
			cipher.init(Cipher.DECRYPT_MODE, secretKey);

		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException exception) {

			// No cipher without the library's key: nothing decrypts.
			return null;
		}

		byte[] result;
		try {

			result = cipher.doFinal(payload, 0, length);

		} catch (IllegalBlockSizeException | BadPaddingException exception) {

			result = null;
		}
		return result;
	}

	/**
	 * Returns six numbers in order: user code, MCC, MNC, encoded version, network type and token.
	 * An empty or non-digit code throws RetryException, and an empty or non-numeric MCC or MNC
	 * makes Integer.parseInt throw NumberFormatException.
	 */
	public final long[] collectDeviceInfo() throws RetryException {

		long[] deviceInfo = new long[6];
		String userCode = currentCodeString();
		String mcc = NetworkUtils.getMcc((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		String mnc = NetworkUtils.getMnc((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		int networkType = NetworkUtils.getNetworkTypeCode(context);

		// Clears AppContext.authFlag on every call, before any check that can throw.
		AppContext.authFlag = false;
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

		if (userCode.length() == 0 || !TextUtils.isDigitsOnly(userCode)) {

			throw new RetryException();
		}
		deviceInfo[0] = Integer.parseInt(userCode);
		deviceInfo[1] = Integer.parseInt(mcc);
		deviceInfo[2] = Integer.parseInt(mnc);

		String version = SipUtils.getAppVersionName(context);
		if (TextUtils.isEmpty(version)) {

			deviceInfo[3] = 0;

		} else {

			// each dotted part becomes one base-256 digit
			String[] parts = version.split("\\.");
			// For "1.2.3" the multiplier starts at 65536, giving 1*65536 + 2*256 + 3 = 66051. A
			// non-numeric part throws NumberFormatException.
			int multiplier = (int) Math.pow(256.0, (double) (parts.length - 1));
			int encodedVersion = 0;

			for (int i = 0; i < parts.length; ++i) {

				String part = parts[i].trim();
				encodedVersion += Integer.parseInt(part) * multiplier;
				multiplier = multiplier / 256;
			}

			deviceInfo[3] = encodedVersion;
		}

		deviceInfo[4] = networkType;
		if (authToken.length() == 0) {

			deviceInfo[5] = 0;

		} else {
			try {

				// Negative tokens parse fine; only a non-numeric token falls back to 0.
				deviceInfo[5] = Long.parseLong(authToken);
			} catch (Exception exception) {

				deviceInfo[5] = 0;
			}
		}
		return deviceInfo;
	}

	/**
	 * Reads the SIP account from preferences on every call and returns parseUserId in decimal.
	 */
	static String currentCodeString() {

		SipAccount sip = SipAccount.fromPreferences();
		int userId = sip.parseUserId();

		String result = Integer.toString(userId);
		return result;
	}

}
