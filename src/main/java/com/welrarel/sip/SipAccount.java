package com.welrarel.sip;

import android.text.TextUtils;

import com.welrarel.config.AppSettings;

/**
 * A SIP account as the settings hold it. domain carries the user name and authId the password
 * (AccountPreference compares and restores them under those names).
 */
public final class SipAccount {
    public String operatorCode;
    public String domain;
    public String authId;
    public String serviceCode;
    public String pin;

    public SipAccount(String operatorCode, String userName, String password, String serviceCode, String pin) {
        this.operatorCode = operatorCode == null ? "" : operatorCode;
        this.domain = userName == null ? "" : userName;
        this.authId = password == null ? "" : password;
        this.serviceCode = serviceCode == null ? "" : serviceCode;
        this.pin = pin == null ? "" : pin;
    }

    /**
     * The account of the stored settings.
     */
    public static SipAccount fromPreferences() {
        return AppSettings.getInstance().toAuthCredentials();
    }

    /**
     * The operator code as a number, 0 when it is missing or not a number.
     */
    public int parseUserId() {
        try {
            return Integer.parseInt(operatorCode.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A user name and a password are both set.
     */
    public boolean isValid() {
        return !domain.isEmpty() && !authId.isEmpty();
    }

    /**
     * The user name is all digits.
     */
    public boolean isNumericUser() {
        return !domain.isEmpty() && TextUtils.isDigitsOnly(domain);
    }
}
