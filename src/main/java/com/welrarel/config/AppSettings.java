package com.welrarel.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.welrarel.sip.SipAccount;

/**
 * The settings every part reads, kept in the "welrarel_settings" SharedPreferences. AppContext
 * calls init() once; getInstance() serves it after that.
 */
public final class AppSettings {
	private static AppSettings instance;

	public SharedPreferences prefs;
	public int storedCount = -1;
	public boolean udpEnabled;
	public int retryCount = 3;

	private AppSettings(Context context) {
		prefs = context.getSharedPreferences("welrarel_settings", Context.MODE_PRIVATE);
	}

	public static void init(Context context) {
		if (instance == null)
			instance = new AppSettings(context.getApplicationContext());
	}

	public static AppSettings getInstance() {
		return instance;
	}

	private String getString(String key, String def) {
		return prefs.getString(key, def);
	}

	private void putString(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	private void putBoolean(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	public String getUsername() {
		return getString("username", "");
	}

	public void setUsername(String value) {
		putString("username", value);
	}

	public String getPassword() {
		return getString("password", "");
	}

	public void setPassword(String value) {
		putString("password", value);
	}

	public String getProxyName() {
		return getString("proxy_name", "");
	}

	public void setProxyName(String value) {
		putString("proxy_name", value);
	}

	public String getOfflineCount() {
		return getString("offline_count", "");
	}

	public void setOfflineCount(String value) {
		putString("offline_count", value);
	}

	public boolean getSmartMode() {
		return prefs.getBoolean("smart_mode", true);
	}

	public void setSmartMode(boolean value) {
		putBoolean("smart_mode", value);
	}

	public int getMode() {
		return prefs.getInt("mode", 1);
	}

	public void setMode(int value) {
		prefs.edit().putInt("mode", value).commit();
	}

	public String getAuthMode() {
		return getString("auth_mode", "");
	}

	public void setAuthMode(String value) {
		putString("auth_mode", value);
	}

	public boolean getAutoStart() {
		return prefs.getBoolean("auto_start", false);
	}

	public void setAutoStart(boolean value) {
		putBoolean("auto_start", value);
	}

	public boolean getNoSsl() {
		return prefs.getBoolean("no_ssl", false);
	}

	public void setNoSsl(boolean value) {
		putBoolean("no_ssl", value);
	}

	public String getEncryption() {
		return getString("encryption", "0");
	}

	public void setEncryption(String value) {
		putString("encryption", value);
	}

	public boolean getEncryptionEnabled() {
		return prefs.getBoolean("encryption_enabled", false);
	}

	public void setEncryptionEnabled(boolean value) {
		putBoolean("encryption_enabled", value);
	}

	public String getBandwidth() {
		return getString("bandwidth", "");
	}

	public void setBandwidth(String value) {
		putString("bandwidth", value);
	}

	public boolean getAuthDomainResolve() {
		return prefs.getBoolean("auth_domain_resolve", false);
	}

	public void setAuthDomainResolve(boolean value) {
		putBoolean("auth_domain_resolve", value);
	}

	public String getBalanceField() {
		return getString("balance_field", "");
	}

	public String getBalanceExtra() {
		return getString("balance_extra", "");
	}

	/**
	 * The account the stored settings describe: operator code, user name, password, proxy name.
	 */
	public SipAccount toAuthCredentials() {
		return new SipAccount(getOfflineCount(), getUsername(), getPassword(), getProxyName(), "");
	}
}
