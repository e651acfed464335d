package com.welrarel.listener;

/**
 * Receives the outcome of authentication.
 */
public interface AuthListener {
	void onAuthError(String message);

	void startRegistration();
}
