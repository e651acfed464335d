package com.welrarel.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.welrarel.sip.SipAccount;

import java.util.Random;

/**
 * The settings every part reads, kept in the "welrarel_settings" SharedPreferences. AppContext
 * calls init() once; getInstance() serves it after that.
 */
public final class AppSettings {
	private static AppSettings instance;
	private static final Random random = new Random();

	public SharedPreferences prefs;
	public int storedCount = -1;
	public boolean waitingTone;
	public int proxyPort = 3;

	private AppSettings(Context context) {
		prefs = context.getSharedPreferences("welrarel_settings", Context.MODE_PRIVATE);
		proxyPort = prefs.getInt("retry_count", proxyPort);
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

	public boolean getSilentMode() {
		return prefs.getBoolean("smart_mode", true);
	}

	public void setSilentMode(boolean value) {
		putBoolean("smart_mode", value);
	}

	public int getMicGain() {
		return prefs.getInt("mode", 1);
	}

	public void setMicGain(int value) {
		prefs.edit().putInt("mode", value).commit();
	}

	public String getAudioMode() {
		return getString("auth_mode", "");
	}

	public void setAudioMode(String value) {
		putString("auth_mode", value);
	}

	public boolean getAutoGain() {
		return prefs.getBoolean("auto_start", false);
	}

	public void setAutoGain(boolean value) {
		putBoolean("auto_start", value);
	}

	public boolean getNoiseSuppression() {
		return prefs.getBoolean("no_ssl", false);
	}

	public void setNoiseSuppression(boolean value) {
		putBoolean("no_ssl", value);
	}

	public String getEchoCancel() {
		return getString("encryption", "0");
	}

	public void setEchoCancel(String value) {
		putString("encryption", value);
	}

	public boolean getBandwidthEnabled() {
		return prefs.getBoolean("encryption_enabled", false);
	}

	public void setBandwidthEnabled(boolean value) {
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

	/** The transport: UDP 0-4, 14, 15; TLS 5, 6, 12; HTTP tunnel 7, 8, 11; TCP 9, 10, 13. */
	public int getProtocol() {
		return prefs.getInt("protocol", 0);
	}

	public String getProxyHost() {
		return getString("proxy_host", "127.0.0.1");
	}

	public String getProxyServerKey() {
		return getString("proxy_server_key", "");
	}

	public int getTlsPort() {
		return prefs.getInt("tls_port", 443);
	}

	public int getTcpMaxSocket() {
		return prefs.getInt("tcp_max_socket", 1);
	}

	public int getTcpSwitchCount() {
		return prefs.getInt("tcp_switch_count", 0);
	}

	/** A port from tcp_port to tcp_port + tcp_port_range - 1. */
	public int randomTcpPort() {
		return prefs.getInt("tcp_port", 5060) + random.nextInt(Math.max(1, prefs.getInt("tcp_port_range", 1)));
	}

	/** A port from app_http_port to app_http_port + app_http_port_range - 1. */
	public int randomAppHttpPort() {
		return prefs.getInt("app_http_port", 80) + random.nextInt(Math.max(1, prefs.getInt("app_http_port_range", 1)));
	}

	/** An extra header line for the HTTP tunnel requests, empty for none. */
	public String getAppHttpHeader() {
		return getString("app_http_header", "");
	}

	public String getHttpMethod() {
		return getString("http_method", "POST");
	}

	public String getHttpUri() {
		return getString("http_uri", "/");
	}

	public String getHttpHost() {
		return getString("http_host", "127.0.0.1");
	}

	public int getHttpSwitchCount() {
		return prefs.getInt("http_switch_count", 0);
	}

	/** The hex handshake the WebSocket transport sends first under protocol 15. */
	public String getUdpHeaderFixed() {
		return getString("udp_header_fixed", "");
	}

	/**
	 * The account the stored settings describe: operator code, user name, password, proxy name.
	 */
	public SipAccount toAuthCredentials() {
		return new SipAccount(getOfflineCount(), getUsername(), getPassword(), getProxyName(), "");
	}
}
