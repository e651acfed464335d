/*
 * Static helpers for a SIP client: they choose and apply an AudioManager mode from device, API
 * level and a stored AppSettings value, amplify 16-bit PCM frames, copy byte ranges, read the
 * app's version name and turn digit-encoded strings into text.
 */
package com.welrarel.net2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import com.welrarel.config.AppSettings;

@SuppressLint("InlinedApi")
public final class SipUtils {
	public static int getPreferredAudioMode() {
		String manufacturer = Build.MANUFACTURER.toUpperCase();
		String model = Build.MODEL.toUpperCase();

		// Two listed device models get MODE_IN_CALL regardless of API level; other devices get
		// MODE_IN_COMMUNICATION from API 14 onwards.
		if (manufacturer.contains("LGE") && (model.contains("NEXUS 5")
				|| model.contains("NEXUS 4")))
			return AudioManager.MODE_IN_CALL;

		if (Build.VERSION.SDK_INT >= 14)
			return AudioManager.MODE_IN_COMMUNICATION;

		return AudioManager.MODE_IN_CALL;
	}

	public static String getAppVersionName(Context context) {
		// Used only if the package lookup throws NameNotFoundException.
		String versionName = "1.1.0";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return versionName;
	}

	public static String decodeText(byte[] bytes) {
		String msg = decodeTripleDigits(new String(bytes));
		int length = msg.length();
		int[] chars = new int[msg.length()];
		// The first two characters set the starting key as their difference, the third is a
		// constant offset, and output begins at the fourth character; the input must decode to at
		// least three characters.
		int key = msg.charAt(0) - msg.charAt(1);
		int variant = msg.charAt(2);
		String rez = "";

		for (int i = 3; i < length; i++) {
			chars[i] = msg.charAt(i) - key + variant;
			// Each output character sets the key for the next one; with key 5 and offset 3, input
			// 'd' (100) yields 98, and the next key is 8.
			key = chars[i] % 10;
			rez += ((char) chars[i]);
		}

		return rez;
	}

	@SuppressLint("InlinedApi")
	@SuppressWarnings("deprecation")
	public static void configureAudioMode(AudioManager audioManager) {
		final AppSettings settings = AppSettings.getInstance();
		if (settings == null) {
			if (Build.VERSION.SDK_INT < 11) {
				audioManager.setMode(AudioManager.MODE_IN_CALL);
				return;
			}
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			return;
		}
		String audioMode = settings.getAudioMode();
		// An empty setting is seeded from getPreferredAudioMode, "2" for communication mode and
		// "1" otherwise, then read back for the comparisons below.
		if (audioMode == null || audioMode.isEmpty()) {
			settings.setAudioMode((getPreferredAudioMode() == AudioManager.MODE_IN_COMMUNICATION) ? "2"
					: "1");
			audioMode = settings.getAudioMode();
		}
		// "1" always gives MODE_IN_CALL; any other value gives MODE_IN_COMMUNICATION on API 11 and
		// above and MODE_IN_CALL below it.
		if (!audioMode.equals("1")) {
			if (!audioMode.equals("2") || Build.VERSION.SDK_INT < 11)
				if (Build.VERSION.SDK_INT >= 11) {
					audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
					return;
				} else {
					audioManager.setMode(AudioManager.MODE_IN_CALL);
					return;
				}
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		} else {
			audioManager.setMode(AudioManager.MODE_IN_CALL);
		}
	}

	public static boolean isNullOrEmpty(String string) {
		return string == null || string.length() == 0;
	}

	/**
	 * Scales little-endian 16-bit samples by 1.45 in place and returns the same array; with an odd
	 * bufSize, the last byte is left untouched.
	 */
	public static byte[] applyGain(byte[] audioFrame, int bufSize) {
		int bytesPerSample = 2;
		for (int i = 0; i < bufSize - 1; i += bytesPerSample) {
			int posInBuf = i;
			int sample = (audioFrame[i] & 0xff)
					| (audioFrame[i + 1] << ((bytesPerSample - 1) * 8));
			// 22598.621 times 1.45 is about 32768, so larger samples are written as the bytes FF
			// 7F (32767) and samples below the negative bound as 01 80 (-32767).
			if (sample > 22598.621F) {
				audioFrame[posInBuf] = (byte) 255.F;
				posInBuf++;
				audioFrame[posInBuf] = (byte) 127.F;
			} else if (sample < -22598.621F) {
				audioFrame[posInBuf] = (byte) 1.F;
				posInBuf++;
				audioFrame[posInBuf] = (byte) -128.F;
			} else {
				// A sample of 1000 becomes 1450, written as the bytes 0xAA then 0x05.
				short lo = (short) ((sample * 1.45));
				audioFrame[posInBuf] = (byte) (lo & 0xff);
				posInBuf++;
				audioFrame[posInBuf] = (byte) (lo >> 8);
			}
		}
		return audioFrame;
	}

	public static byte[] copyRange(byte[] org, int from, int to) {
		if (org == null)
			throw new NullPointerException();
		if (from < 0 || from >= org.length)
			throw new ArrayIndexOutOfBoundsException();
		if (from > to)
			throw new IllegalArgumentException();
		// The result has to - from bytes, so from 2 and to 5 copies org[2], org[3] and org[4];
		// equal bounds give an empty array.
		byte[] range = new byte[to - from];
		for (int i = 0; i < range.length; i++)
			range[i] = org[from++];
		return range;
	}

	private static byte[] base62Alphabet = { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J',
			'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W',
			'X', 'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j',
			'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w',
			'x', 'y', 'z' };

	/**
	 * Reads each group of three decimal digits as one byte, so "123045" gives bytes 123 and 45;
	 * the length must be a multiple of three, or charAt throws on the last group.
	 */
	private static String decodeTripleDigits(String s) {

		byte[] d = new byte[s.length() / 3];

		int len = s.length();
		int pos = 0;
		int ctr = 0;

		for (; pos < len;) {
			int byteValue = 0;

			for (int i = 0; i < 3; ++i)
				byteValue = byteValue * 10 + (int) (s.charAt(pos + i)) - 48;

			d[ctr] = (byte) byteValue;
			pos += 3;
			++ctr;
		}

		return new String(d);
	}
}
