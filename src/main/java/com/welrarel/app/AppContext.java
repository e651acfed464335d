package com.welrarel.app;

import android.app.Application;

import com.welrarel.config.AppSettings;

/**
 * Base application: sets up the settings singleton and holds the build flags the library reads.
 */
public class AppContext extends Application {
	/** Operator build code; 325 selects network type 21 in the auth request. */
	public static int appCode = 0;
	/** Cleared when device info is collected for authentication. */
	public static boolean authFlag;
	/** Status of the last auth attempt; 318 to 320 select offline generation. */
	public static int lastStatus = 0;
	/** Use the SIP account the server hands out; false builds the plain client from settings. */
	public boolean useAccount = true;

	public static boolean isAltBuild() {
		return false;
	}

	public static boolean isTransportPerCall() {
		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AppSettings.init(this);
	}
}
