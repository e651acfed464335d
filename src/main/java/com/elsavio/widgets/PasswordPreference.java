package com.elsavio.widgets;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * Password field of the account screen. The dialog opens empty while no password is stored.
 */
@SuppressWarnings("deprecation")
public class PasswordPreference extends EditTextPreference {
	private boolean passwordEmpty = true;

	public PasswordPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPasswordEmpty(boolean empty) {
		passwordEmpty = empty;
	}

	@Override
	public String getText() {
		return passwordEmpty ? "" : super.getText();
	}
}
