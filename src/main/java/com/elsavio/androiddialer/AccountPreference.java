/*
 * Builds the account settings screen from an XML preference resource and keeps each preference's
 * summary in step with its value through onPreferenceChange. Edits are persisted to the default
 * SharedPreferences as the user makes them, and a shared-preference listener re-checks the account
 * after every change to enable or disable the Save button. Save compares the stored credentials
 * with those captured in onCreate, pushes every stored value into the AppSettings singleton, and
 * finishes with a changed flag. Back instead writes the onCreate snapshot back over the edits. The
 * static helpers let other code read these preferences, rebuild a SipAccount from them, or reset
 * the audio options to defaults.
 */
package com.elsavio.androiddialer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.elsavio.dialer.R;
import com.elsavio.widgets.PasswordPreference;
import com.welrarel.config.AppSettings;
import com.welrarel.sip.SipAccount;
import com.welrarel.net2.SipUtils;

/** 
 * 设置页
 */
@SuppressWarnings("deprecation")
public class AccountPreference extends PreferenceActivity implements 
	OnPreferenceChangeListener, OnClickListener {
	/**
	 * Intent extra key under which finish() reports whether the credentials were changed.
	 */
	public static String prefChangedKey = "pref_changed"; 
	
	private String pin;
	private String accessNum = "";
	private EditTextPreference userNamePref;
	private EditTextPreference pinPref;
	private EditTextPreference accessNumPref;
	private EditTextPreference passwordPref;
	private CheckBoxPreference echoCancelPref;
	private ListPreference audioModePref;
	private CheckBoxPreference dualPathPref;
	private Preference rulesPref;
	private Button saveButton;
	
	/**
	 * Values read in onCreate; onBackPressed writes them back so that edits made on this screen
	 * are undone.
	 */
	private boolean dualPathEnabled;
	private boolean echoCancelEnabled;
	private String audioModeValue;
	/**
	 * Set only by the Save path; onBackPressed clears it before finishing, so Back always reports
	 * false.
	 */
	private boolean changed = false;
	private SipAccount accountConfig;
	/**
	 * Initialized false and never set true in this class, so every dual-path branch below is
	 * skipped and dualPathPref, accessNumPref, pinPref and rulesPref stay null.
	 */
	private boolean dualPathAvailable = false;
	
	/**
	 * Returns 1 when no gain has been stored yet.
	 */
	public static int getMicGain(Context context){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		int defaultValue = 1;
		return pref.getInt(context.getString(R.string.mic_gain_key), defaultValue);
	}
	
	/**
	 * Missing keys come back as an empty string rather than null, so callers can test isEmpty()
	 * directly.
	 */
	public static String getPrefString(Context context, int key){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(context.getString(key), "");
	}
	
	/**
	 * Uses commit(), so the write is finished before the next read of the same key.
	 */
	private static void putStringPref(Context context, int key, String value){
		String keyStr = context.getString(key);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		editor.putString(keyStr, value);
		editor.commit();
	}
	
	private static void putBooleanPref(Context context, int key, boolean value){
		String keyStr = context.getString(key);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		editor.putBoolean(keyStr, value);
		editor.commit();
	}
	
	/**
	 * Writes the code both to AppSettings (through setOfflineCount) and to the operator_code
	 * preference. Any exception is caught and ignored, so a failure in the second step leaves
	 * AppSettings updated but the preference unwritten.
	 */
	public static void setOperatorCode(Context context, String operatorCode){
		try{
		  AppSettings settings = AppSettings.getInstance();
		  settings.setOfflineCount(operatorCode);

		  SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		  Editor editor = sharedPreferences.edit();
		  editor.putString(context.getString(R.string.operator_code_key), operatorCode);
		  editor.commit();      
		}
		catch(Exception e){      
		}

	}

	private void initCheckBoxPref(CheckBoxPreference checkBoxPref){
		checkBoxPref.setOnPreferenceChangeListener(this);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(checkBoxPref.getContext());
		prefs.getBoolean(checkBoxPref.getKey(), false);
	}
	
	/**
	 * Registers this activity as the change listener, then calls onPreferenceChange with the
	 * stored string so the summary reflects the saved value as soon as the screen opens.
	 */
	private void initPreference(Preference preference){
		preference.setOnPreferenceChangeListener(this);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
		String value = prefs.getString(preference.getKey(), "");
		onPreferenceChange(preference, value);
	}
	
	/**
	 * Maps "1" to "Mode Call" and "2" to "Mode Com". Any other value, including the empty string
	 * that an unset key returns, also shows "Mode Call".
	 */
	private void updateAudioModeSummary(String OptionValue){
		ListPreference listPref = null;
		String summary = "";
		
		if(OptionValue.equals("1")){
			listPref = audioModePref;
			summary = "Mode Call";
		}
		else if(OptionValue.equals("2")){
			listPref = audioModePref;
			summary = "Mode Com";
		}
		else{
			listPref = audioModePref;
			summary = "Mode Call";
		}
		listPref.setSummary(summary);
	}
	
	private void savePrefString(String keyStr, String value){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Editor editor = prefs.edit();
		editor.putString(keyStr, value);
		editor.commit();
	}

	// Valid when user name and password are set and, with dual path on,
	// an access number is set too.
	private boolean isAccountValid(){
		String userName = getPrefString(this, R.string.user_name_key);
		String password = getPrefString(this, R.string.password_key);
		boolean valid = true;
		if (userName == null || password == null ||
			userName.isEmpty() || password.isEmpty()){
			valid = false;
		}
		
		// A dual-path account also needs an access number, but only when the dual-path box is
		// checked.
		if (dualPathAvailable) {
			boolean twoLegs = getPrefBoolean(this, R.string.dual_path_key);
			String accessNum = getPrefString(this, R.string.access_num_key);
			if (twoLegs && (accessNum == null || accessNum.isEmpty())) {
				valid = false;
			}
		}
		return valid;
	}

	/**
	 * Returns false for a null preference or value; used as the onPreferenceChange result, that
	 * rejects the change. An empty value shows the defaultRes string, and anything else is shown
	 * as given.
	 */
	private boolean setPrefSummary(Preference pref, int defaultRes, String value){
		if(pref == null) return false;
		if(value == null) return false;
		if(value.length() == 0){
			try{pref.setTitle(pref.getTitle());}catch(Exception e){pref.setTitle(pref.getTitle());}
			pref.setSummary(getString(defaultRes));
			return true;
		}
		else{
			try{pref.setTitle(pref.getTitle());}catch(Exception e){pref.setTitle(pref.getTitle());}
			pref.setSummary(value);
			return true;
		}
	}
	
	/**
	 * Rebuilds the account purely from stored preferences, so it reflects whatever the user has
	 * already committed on this screen; the PIN argument is always empty.
	 */
	public static SipAccount buildAccountConfig(Context context){
		String operatorCode = getPrefString(context, R.string.operator_code_key);
		String authId = getPrefString(context, R.string.user_name_key);
		String password = getPrefString(context, R.string.password_key);
		String serviceCode = getPrefString(context, R.string.phone_num_key);
		String PIN = "";
		return new SipAccount(operatorCode, authId, password, serviceCode, PIN);
	}

	/**
	 * The listener goes on the preference's SharedPreferences as a whole, so it fires for a change
	 * to any key in that file, not just this preference.
	 */
	private void registerPrefListener(Preference pref){
		pref.getSharedPreferences().registerOnSharedPreferenceChangeListener(prefListener);
	}

	/**
	 * Kept in a field because SharedPreferences holds its change listeners only weakly; an
	 * anonymous listener created inline could be collected and stop firing.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener(){
		@Override
		public final void onSharedPreferenceChanged(SharedPreferences prefs, String key){
			saveButton.setEnabled(isAccountValid());
		}
	};

	public static boolean getPrefBoolean(Context context, int key){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(context.getString(key), false);
	}

	/**
	 * Restores the audio defaults and then copies the resulting stored values into AppSettings.
	 * The credential and operator preferences are left untouched.
	 */
	public static void resetToDefaults(Context context){
		String mode;
		// Uses "2" when SipUtils prefers communication mode and "1" otherwise, matching the values
		// updateAudioModeSummary understands.
		if(SipUtils.getPreferredAudioMode() == AudioManager.MODE_IN_COMMUNICATION)
			mode = "2";
		else
			mode = "1";
		putStringPref(context, R.string.audio_mode_key, mode);
		putBooleanPref(context, R.string.silent_mode_key, true);
		putBooleanPref(context, R.string.waiting_tone_key, false);
		// putInt
		String keyStr = context.getString(R.string.mic_gain_key);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		editor.putInt(keyStr, 1);
		editor.commit();
		putBooleanPref(context, R.string.auto_gain_key, false);
		putBooleanPref(context, R.string.noise_sup_key, false);
		putBooleanPref(context, R.string.echo_cancel_check_key, false);
		putBooleanPref(context, R.string.enable_bandwidth_key, false);
		putStringPref(context, R.string.exit_bhv_key, "0");
		applySettings(context);
	}

	/**
	 * Copies every stored setting into the AppSettings singleton. The echo-cancel checkbox is
	 * turned into the strings "1" or "0" because setEchoCancel takes a string.
	 */
	private static void applySettings(Context context){
		AppSettings settings = AppSettings.getInstance();
		settings.setOfflineCount(getPrefString(context, R.string.operator_code_key));
		settings.setUsername(getPrefString(context, R.string.user_name_key));
		settings.setPassword(getPrefString(context, R.string.password_key));
		settings.setProxyName(getPrefString(context, R.string.phone_num_key));
		settings.setSilentMode(getPrefBoolean(context, R.string.silent_mode_key));
		settings.setMicGain(getMicGain(context));
		settings.setAudioMode(getPrefString(context, R.string.audio_mode_key));
		settings.setAutoGain(getPrefBoolean(context, R.string.auto_gain_key));
		settings.setNoiseSuppression(getPrefBoolean(context, R.string.noise_sup_key));
		settings.setEchoCancel(getPrefBoolean(context, R.string.echo_cancel_check_key) ? "1" : "0");
		settings.setBandwidthEnabled(getPrefBoolean(context, R.string.enable_bandwidth_key));
		settings.setBandwidth(getPrefString(context, R.string.bandwidth_option_key));
	}
	
	/**
	 * super.onBackPressed also ends here, so both Back and Save return RESULT_OK with the changed
	 * extra; the caller tells them apart only by that flag.
	 */
	@Override
	public void finish(){
		Intent data = new Intent();
		data.putExtra(prefChangedKey, changed);
		setResult(RESULT_OK, data);
		super.finish();
		overridePendingTransition(R.anim.anim_exit_in, R.anim.anim_exit_out);
	}
	
	/**
	 * The preferences commit as they are edited, so Back undoes the edits by writing the onCreate
	 * snapshot (credentials, echo-cancel flag and audio mode) back before leaving.
	 */
	@Override
	public void onBackPressed(){
		changed = false;
		savePrefString(userNamePref.getKey(), accountConfig.userName);
		savePrefString(passwordPref.getKey(), accountConfig.password);
		String keyStr = echoCancelPref.getKey();
		boolean value = echoCancelEnabled;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Editor editor = prefs.edit();
		editor.putBoolean(keyStr, value);
		editor.commit();
		savePrefString(audioModePref.getKey(), audioModeValue);        
		super.onBackPressed();
	}

	@Override
	public void onClick(View view){
		if (view == saveButton){
			// Re-reads the stored credentials and compares them with the snapshot from onCreate;
			// changed becomes true if either the user name or the password differs.
			SipAccount newAccountConfig = buildAccountConfig(this);
			if (newAccountConfig.userName.equals(accountConfig.userName) &&
				newAccountConfig.password.equals(accountConfig.password)){
				changed = false;
			}
			else
				changed = true;
			// The credentials are pushed to AppSettings here and again inside applySettings.
			final AppSettings settings = AppSettings.getInstance();
			settings.setUsername(getPrefString(this, R.string.user_name_key));
			settings.setPassword(getPrefString(this, R.string.password_key));
			applySettings(this);
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The XML must be inflated before setContentView and the findPreference lookups below,
		// which depend on it.
		addPreferencesFromResource(R.xml.account_preference);
		setContentView(R.layout.preference_screen_title);
		
		overridePendingTransition(R.anim.anim_in, R.anim.anim_out);

		saveButton = findViewById(R.id.save);
		saveButton.setOnClickListener(this);
		getListView().setBackgroundColor(Color.parseColor("#F5F5F5"));
		PreferenceScreen prefUI = getPreferenceScreen();
		userNamePref = (EditTextPreference) prefUI.findPreference(getString(R.string.user_name_key));
		passwordPref = (EditTextPreference) prefUI.findPreference(getString(R.string.password_key));
		echoCancelPref = (CheckBoxPreference) prefUI.findPreference(getString(R.string.echo_cancel_check_key));
		audioModePref = (ListPreference)prefUI.findPreference(getString(R.string.audio_mode_key));
		// The audio-mode list gets the listener directly because, unlike the other preferences, it
		// does not go through initPreference.
		audioModePref.setOnPreferenceChangeListener(this);
		// Only the name and password are watched here, because they are the fields that decide
		// whether Save is enabled.
		registerPrefListener(userNamePref);
		registerPrefListener(passwordPref);

		// Set preferences with customized UI.
		initPreference(userNamePref);
		initPreference(passwordPref);
		initCheckBoxPref(echoCancelPref);
		// The snapshot compared against on Save and written back on Back.
		accountConfig = buildAccountConfig(this);
		// Init CallBack preferences.
		if (dualPathAvailable) {
			dualPathPref = (CheckBoxPreference) prefUI.findPreference(getString(R.string.dual_path_key));
			accessNumPref = (EditTextPreference) prefUI.findPreference(getString(R.string.access_num_key));
			pinPref = (EditTextPreference) prefUI.findPreference(getString(R.string.pin_key));
			rulesPref = (Preference) prefUI.findPreference(getString(R.string.rules_key));
			rulesPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference pref) {
					startActivity(new Intent(AccountPreference.this,
							RulesActivity.class));
					return false;
				}
			});
			initPreference(accessNumPref);
			initCheckBoxPref(dualPathPref);
			initPreference(pinPref);
			// Read from the stored value because the dependent preferences are enabled or disabled
			// from it just below.
			dualPathEnabled = getPrefBoolean(this, R.string.dual_path_key);
			pin = getPrefString(this, R.string.pin_key);
			accessNum = getPrefString(this, R.string.access_num_key);
			registerPrefListener(dualPathPref);
			registerPrefListener(accessNumPref);
		}

		if (dualPathAvailable) {
			if (!dualPathEnabled) {
				accessNumPref.setEnabled(false);
				pinPref.setEnabled(false);
				rulesPref.setEnabled(false);
			}
		}
		echoCancelEnabled = getPrefBoolean(this, R.string.echo_cancel_check_key);
		audioModeValue = getPrefString(this, R.string.audio_mode_key);
		updateAudioModeSummary(audioModeValue);
		// Sets the initial state; prefListener keeps it current after each edit.
		saveButton.setEnabled(isAccountValid());
	}       

	/**
	 * Android calls this before the new value is stored; returning true lets it be saved and false
	 * rejects it.
	 */
	@Override
	public boolean onPreferenceChange(Preference pref, Object newValue){
		if (pref == userNamePref)
			return setPrefSummary(userNamePref, R.string.user_name_sum, newValue.toString());
		else if (pref == passwordPref){
			// The password itself is never shown: an empty value shows the password_sum hint and
			// marks the PasswordPreference empty, and any other value shows eight asterisks.
			if(newValue.toString().length() == 0){
				boolean bRet = setPrefSummary(passwordPref, R.string.password_sum, "");
				((PasswordPreference)passwordPref).setPasswordEmpty(true);
				return bRet;
			}
			else{
				boolean bRet = setPrefSummary(passwordPref, R.string.password_sum, "********");
				((PasswordPreference)passwordPref).setPasswordEmpty(false);
				return bRet;
			}
		}
		else if (pref == echoCancelPref)
		{
			// A checkbox delivers its new value as a Boolean, so the cast holds only for
			// echoCancelPref.
			if((Boolean)newValue)
				return setPrefSummary(echoCancelPref, R.string.echo_cancel_sum, "Enable");
			else
				return setPrefSummary(echoCancelPref, R.string.echo_cancel_sum, "Disable");
		}
		else if(pref == audioModePref){
			updateAudioModeSummary((String)newValue);
			return true;
		}
		else if(dualPathAvailable && pref == dualPathPref){
			// isChecked() still holds the old state here, so the dependent preferences are enabled
			// when the box goes from unchecked to checked and disabled when it is cleared.
			if(!dualPathPref.isChecked()){
				accessNumPref.setEnabled(true);
				pinPref.setEnabled(true);
				rulesPref.setEnabled(true);
			}
			else{
				accessNumPref.setEnabled(false);
				pinPref.setEnabled(false);
				rulesPref.setEnabled(false);
			}
			return true;
		}
		else if(dualPathAvailable && pref == accessNumPref){
			accessNumPref.setSummary((CharSequence)newValue);
			return true;
		}
		else if(dualPathAvailable && pref == pinPref){
			pinPref.setSummary((CharSequence)newValue);
			return true;
		}
		// Any preference not handled above has its change rejected.
		return false;
	}
}
