package com.welrarel.net2;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake while a registration refresh runs.
 */
public final class PowerLock {
	private PowerManager.WakeLock wakeLock;

	public PowerLock(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "welrarel:register");
		wakeLock.setReferenceCounted(false);
	}

	public void acquire() {
		wakeLock.acquire(10000L);
	}

	public void release() {
		if (wakeLock.isHeld())
			wakeLock.release();
	}
}
