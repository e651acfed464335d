package com.welrarel.net2;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.widget.Toast;

/**
 * Checks that the device is online before the app goes on. Offline, it tells the user and
 * closes the calling activity.
 */
public final class ConnectivityChecker {

	public interface Callback {
		void onComplete();
	}

	private final Activity activity;
	private final Callback callback;

	public ConnectivityChecker(Activity activity, Callback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	public void checkConnectivity() {
		ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
		if (NetworkUtils.isNetworkAvailable(connMgr)) {
			callback.onComplete();
		} else {
			Toast.makeText(activity, "No network connection", Toast.LENGTH_LONG).show();
			activity.finish();
		}
	}
}
