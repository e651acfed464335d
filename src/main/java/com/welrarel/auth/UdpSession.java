/*
 * Sets up the periodic UDP keep-alive for a SIP host after authentication. The constructor gets a
 * session packet from the handshake client, uses its first 16 bytes as the key, and aims the
 * packet at the host and port held by the shared ResponseParser. When the network is up it
 * registers alarmReceiver for the vpnPing broadcast, and it schedules a repeating wake-up alarm
 * every 25 seconds. Each alarm makes the receiver run ConnectivityHelper.checkNetwork and then
 * updateState. Any setup failure sets failed, which AuthManager.startSession treats as a reason to
 * rebuild.
 */
package com.welrarel.auth;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.welrarel.net2.Actions;
import com.welrarel.net2.ConnectivityHelper;
import com.welrarel.net2.NetworkUtils;
import com.welrarel.sip.SipClient;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class UdpSession {

	SipClient hostContext;
	ConnectivityHelper networkMonitor;

	private VpnHandshakeClient config;
	private ResponseParser response;
	private long intervalMs = 25 * 1000;

	private SecretKeySpec secretKey;
	private InetAddress address;
	private DatagramPacket sendPacket;
	private DatagramPacket receivePacket;
	private byte[] cipherBuffer;
	/**
	 * Static, so it is shared by all sessions and each new session overwrites it.
	 */
	private static byte[] keyBytes;

	public boolean failed = false;

	/**
	 * The source needs at least 16 bytes; a shorter one throws, and the constructor catches that
	 * and sets failed.
	 */
	private static byte[] truncateKey(byte[] source) {

		byte[] result = new byte[16];
		for (int i = 0; i < 16; ++i) {

			result[i] = source[i];
		}
		return result;
	}

	public UdpSession(VpnHandshakeClient config, SipClient host) {

		this.config = config;
		this.hostContext = host;
		this.networkMonitor = new ConnectivityHelper(host.context);
		response = ResponseParser.getInstance();

		try {

			VpnHandshakeClient handshakeClient = this.config;
			keyBytes = handshakeClient.buildSessionPacket();
			secretKey = new SecretKeySpec(truncateKey(keyBytes), new String(new char[]{}));
			// A single 16-byte block receives each reply.
			cipherBuffer = new byte[16];

			address = InetAddress.getByName(response.getPart(0));
			sendPacket = new DatagramPacket(keyBytes, keyBytes.length, address, response.getPort());
			receivePacket = new DatagramPacket(cipherBuffer, cipherBuffer.length);

			if (host != null && NetworkUtils.isNetworkAvailable((ConnectivityManager) host.context.getSystemService(Context.CONNECTIVITY_SERVICE))) {

				host.context.registerReceiver(this.alarmReceiver, new IntentFilter(Actions.vpnPing));
			}

			long interval = this.intervalMs;
			if (hostContext != null) {

				AlarmManager manager = (AlarmManager) hostContext.context.getSystemService(Context.ALARM_SERVICE);
				Intent intent = new Intent(Actions.vpnPing);
				PendingIntent pending = PendingIntent.getBroadcast(hostContext.context, 0, intent, 0);
				// The first broadcast fires at once, then every intervalMs, and RTC_WAKEUP wakes
				// the device for each one.
				manager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), interval, pending);
			}

		} catch (Exception e) {

			failed = true;

		}
	}

	/**
	 * Decrypts with the session key; a bad block size or bad padding gives null.
	 */
	public final byte[] decryptPacket(byte[] payload) {

		Cipher cipher = null;
		try {

			cipher = javax.crypto.Cipher.getInstance(new String(new char[]{}));
			cipher.init(Cipher.DECRYPT_MODE, secretKey);

		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException exception) {

		}

		byte[] result;
		try {

			result = cipher.doFinal(payload);

		} catch (IllegalBlockSizeException | BadPaddingException exception) {

			result = null;
		}
		return result;
	}

	BroadcastReceiver alarmReceiver = new BroadcastReceiver() {

		@Override
		public final void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// Only vpnPing does any work; other actions are ignored.
			if (action.equals(Actions.vpnPing)) {

				networkMonitor.checkNetwork();
				networkMonitor.updateState();
				return;
			}
			return;
		}
	};

}
