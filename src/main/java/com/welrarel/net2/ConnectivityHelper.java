package com.welrarel.net2;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * Tracks whether the device is online; the keep-alive alarm refreshes it.
 */
public final class ConnectivityHelper {
	private final Context context;
	public boolean connected;
	public long checkedAt;

	public ConnectivityHelper(Context context) {
		this.context = context;
		checkNetwork();
	}

	public void checkNetwork() {
		connected = NetworkUtils.isNetworkAvailable(
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
	}

	public void updateState() {
		checkedAt = System.currentTimeMillis();
	}
}
