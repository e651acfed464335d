package com.welrarel.sip;

import android.text.TextUtils;

import com.welrarel.config.AppSettings;

/**
 * A SIP account as the settings hold it.
 */
public final class SipAccount {
    public String operatorCode;
    public String userName;
    public String password;
    public String serviceCode;
    public String pin;

    public SipAccount(String operatorCode, String userName, String password, String serviceCode, String pin) {
        this.operatorCode = operatorCode == null ? "" : operatorCode;
        this.userName = userName == null ? "" : userName;
        this.password = password == null ? "" : password;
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
        return !userName.isEmpty() && !password.isEmpty();
    }

    /**
     * The user name is all digits.
     */
    public boolean isNumericUser() {
        return !userName.isEmpty() && TextUtils.isDigitsOnly(userName);
    }
}
