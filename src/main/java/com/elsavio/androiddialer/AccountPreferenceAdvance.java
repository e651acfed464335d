/*
 * Builds the advanced audio and behaviour settings screen from an XML resource; each list
 * preference's summary is refreshed through onPreferenceChange. Every value is snapshotted in
 * onCreate. Back writes those snapshots over the edits that were committed while the screen was
 * open, while Save pushes the stored values into the AppSettings singleton and reports through the
 * result Intent whether the bandwidth settings changed. Reset writes fixed defaults, applies them
 * to AppSettings and refreshes the visible controls. The helpers here duplicate those in
 * AccountPreference, and the echo-cancel setting lives under echo_cancel_key as a string list
 * rather than the checkbox key used there.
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
import com.elsavio.widgets.SeekBarPreference;
import com.welrarel.config.AppSettings;
import com.welrarel.net2.SipUtils;

/** 
 * 性能优化页面
 */
@SuppressWarnings("deprecation")
public class AccountPreferenceAdvance extends PreferenceActivity implements OnPreferenceChangeListener, OnClickListener{
	/**
	 * Result extra that tells the caller whether the bandwidth settings (or a reset) changed
	 * anything.
	 */
	public static String prefChangedKey = "pref_changed";

	/**
	 * Snapshot of the stored gain taken in onCreate and written back by onBackPressed.
	 */
	private int micGain = 1;
	private CheckBoxPreference autoGainPref;
	private CheckBoxPreference silentModePref;
	private CheckBoxPreference waitingTonePref;
	private CheckBoxPreference noiseSupPref;
	private CheckBoxPreference enableBandwidthPref;
	private ListPreference echoCancelPref;
	private ListPreference bandwidthOptionPref;
	private ListPreference audioModePref;
	private ListPreference exitBehaviorPref;

	private Button saveButton;
	private Button resetButton;
	/**
	 * onCreate fills these from the stored preferences, and onBackPressed writes them back to undo
	 * edits.
	 */
	private boolean silentMode;
	private boolean waitingTone;
	private boolean autoGain;
	private boolean noiseSup;

	private boolean changed = false;
	private String audioModeValue;
	private String echoCancelValue;
	private String bandwidthOption;
	private boolean enableBandwidth;
	private String exitBehaviorValue;
	private SeekBarPreference micGainPref;

	/**
	 * Falls back to 1 when no gain is stored.
	 */
	private static int getMicGain(Context context){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		int defaultValue = 1;  		
		return pref.getInt(context.getString(R.string.mic_gain_key), defaultValue);
	}

	public static String getPrefString(Context context, int key){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(context.getString(key), "");
	}

	/**
	 * Resolves the resource id to its key string before writing; putStringByKey takes the key
	 * string directly.
	 */
	private static void putStringRes(Context context, int key, String value){
		String keyStr = context.getString(key);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		editor.putString(keyStr, value);
		editor.commit();
	}

	public static void putStringByKey(Context context, String key, String value){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Only attaches this activity as the listener; onPreferenceChange then accepts the change for
	 * the silent-mode and waiting-tone boxes and updates the bandwidth list for the bandwidth box.
	 */
	private void initCheckBoxPref(CheckBoxPreference checkBoxPref){
		checkBoxPref.setOnPreferenceChangeListener(this);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(checkBoxPref.getContext());
		prefs.getBoolean(checkBoxPref.getKey(), false);
	}

	/**
	 * "0" and any unknown value show "No Echo Canceller", "1" shows "Default" and "2" shows
	 * "Acoustic Echo Canceler".
	 */
	private void updateEchoCancelSummary(String value){      
		ListPreference listPref = null;      
		String summary = "";

		if (value.equals("0")){      
			listPref = echoCancelPref;          
			summary = "No Echo Canceller";      
		} 
		else if (value.equals("1")){      
			listPref = echoCancelPref;          
			summary = "Default";      
		} 
		else if (value.equals("2")){      
			listPref = echoCancelPref;          
			summary = "Acoustic Echo Canceler";      
		} 
		else{      
			listPref = echoCancelPref;          
			summary = "No Echo Canceller";      
		}      
		listPref.setSummary(summary);  
	}

	/**
	 * Commits synchronously, so the values onBackPressed restores are stored before the activity
	 * finishes.
	 */
	private void saveStringPref(String keyStr, String value){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Editor editor = prefs.edit();
		editor.putString(keyStr, value);
		editor.commit();
	}

	private void saveBooleanPref(String keyStr, boolean value){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Editor editor = prefs.edit();
		editor.putBoolean(keyStr, value);
		editor.commit();
	}

	/**
	 * Unlike getBooleanPref, the caller supplies the default used when the key is absent.
	 */
	private static boolean getBooleanRes(Context context, int key, boolean defaultValue){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(context.getString(key), defaultValue);
	}

	private static void putBooleanRes(Context context, int key, boolean value){
		String keyStr = context.getString(key);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		editor.putBoolean(keyStr, value);
		editor.commit();
	}

	/**
	 * "0" or an unknown value shows "Ask me", "1" shows "Minimize" and "2" shows "Close".
	 */
	private void updateExitBehaviorSummary(String value){
		ListPreference listPref = null;      
		String summary = "";

		if (value.equals("0")){      
			listPref = exitBehaviorPref;          
			summary = "Ask me";      
		} 
		else if (value.equals("1")){      
			listPref = exitBehaviorPref;          
			summary = "Minimize";      
		} 
		else if (value.equals("2")){      
			listPref = exitBehaviorPref;          
			summary = "Close";      
		} 
		else{      
			listPref = exitBehaviorPref;          
			summary = "Ask me";      
		}      
		listPref.setSummary(summary);
	}

	private static boolean getBooleanPref(Context context, int key){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(context.getString(key), false);
	}

	/**
	 * "2" shows "Mode 2"; "1" and every other value show "Mode 1".
	 */
	private void updateAudioModeSummary(String OptionValue){
		ListPreference listPref = null;
		String summary = "";
		if(OptionValue.equals("1")){
			listPref = audioModePref;
			summary = "Mode 1";
		}
		else if(OptionValue.equals("2")){
			listPref = audioModePref;
			summary = "Mode 2";
		}
		else{
			listPref = audioModePref;
			summary = "Mode 1";
		}
		listPref.setSummary(summary);
	}      

	/**
	 * "0" is High, "2" is Low, and "1" or anything unrecognised shows Medium.
	 */
	private void updateBandwidthSummary(String value){
		ListPreference listPref = null;      
		String summary = "";

		if (value.equals("0")){      
			listPref = bandwidthOptionPref;          
			summary = "High";      
		} 
		else if (value.equals("1")){      
			listPref = bandwidthOptionPref;          
			summary = "Medium";      
		} 
		else if (value.equals("2")){      
			listPref = bandwidthOptionPref;          
			summary = "Low";      
		} 
		else{      
			listPref = bandwidthOptionPref;          
			summary = "Medium";      
		}      
		listPref.setSummary(summary);  
	}      

	/**
	 * Returns RESULT_OK with the changed flag whether the screen closes through Save, Reset
	 * followed by Back, or Back alone.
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
	 * Because every snapshot comes from onCreate, pressing Back after Reset also writes these
	 * snapshots over the reset values, and the caller is told nothing changed.
	 */
	@Override
	public void onBackPressed(){
		changed = false;
		saveBooleanPref(silentModePref.getKey(), silentMode);

		// The mic gain is stored as an int, so it is written inline instead of through the string
		// or boolean helpers.
		String keyStr = micGainPref.getKey();
		int value = micGain;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Editor editor = prefs.edit();
		editor.putInt(keyStr, value);
		editor.commit();

		saveStringPref(audioModePref.getKey(), audioModeValue);
		saveBooleanPref(autoGainPref.getKey(), autoGain);
		saveBooleanPref(noiseSupPref.getKey(), noiseSup);
		saveStringPref(echoCancelPref.getKey(), echoCancelValue);
		saveBooleanPref(enableBandwidthPref.getKey(), enableBandwidth);
		saveStringPref(bandwidthOptionPref.getKey(), bandwidthOption);
		saveBooleanPref(waitingTonePref.getKey(), waitingTone);
		saveStringPref(exitBehaviorPref.getKey(), exitBehaviorValue);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view){
		if(view == saveButton){
			// The snapshot from onCreate is compared with what is now stored. For example, if
			// bandwidth was enabled at "1" and the user switched it to "2", the strings differ and
			// changed becomes true; edits to other settings leave it false.
			if(enableBandwidth != getBooleanPref(this, R.string.enable_bandwidth_key)
					|| !bandwidthOption.equals(getPrefString(this, R.string.bandwidth_option_key)))
				changed = true;
			else
				changed = false;
			// Only AppSettings is updated here; the preferences themselves were already committed
			// as the user edited them.
			final AppSettings settings = AppSettings.getInstance();
			settings.setSilentMode(getBooleanPref(this, R.string.silent_mode_key));
			// Waiting tone is assigned as a field because no setter is used for it.
			settings.waitingTone = getBooleanPref(this, R.string.waiting_tone_key);
			settings.setMicGain(getMicGain(this));
			settings.setAudioMode(getPrefString(this, R.string.audio_mode_key));
			settings.setAutoGain(getBooleanPref(this, R.string.auto_gain_key));
			settings.setNoiseSuppression(getBooleanPref(this, R.string.noise_sup_key));
			settings.setEchoCancel(getPrefString(this, R.string.echo_cancel_key));
			settings.setBandwidthEnabled(getBooleanPref(this, R.string.enable_bandwidth_key));
			settings.setBandwidth(getPrefString(this, R.string.bandwidth_option_key));
			finish();
		}
		else if(view == resetButton){
			// Matches the default chosen by AccountPreference.resetToDefaults: "2" when SipUtils
			// prefers communication mode, "1" otherwise.
			String mode;
			if(SipUtils.getPreferredAudioMode() == AudioManager.MODE_IN_COMMUNICATION){
				mode = "2";
			}
			else{
				mode = "1";
			}
			// The bandwidth option value is not reset; only the enable flag is cleared, which
			// greys the list out below.
			putStringRes(this, R.string.audio_mode_key, mode);
			putBooleanRes(this, R.string.silent_mode_key, true);
			putBooleanRes(this, R.string.waiting_tone_key, false);

			// putInt
			String keyStr = getString(R.string.mic_gain_key);
			int value = 1;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			Editor editor = prefs.edit();
			editor.putInt(keyStr, value);
			editor.commit();

			putBooleanRes(this, R.string.auto_gain_key, false);
			putBooleanRes(this, R.string.noise_sup_key, false);
			putStringRes(this, R.string.echo_cancel_key, "0");

			putBooleanRes(this, R.string.enable_bandwidth_key, false);
			putStringRes(this, R.string.exit_bhv_key, "0");
			// Reset counts as a change, so a later Save or finish reports true unless Save
			// recomputes the flag from the bandwidth comparison.
			changed = true;
			final AppSettings settings = AppSettings.getInstance();
			settings.setSilentMode(getBooleanPref(this, R.string.silent_mode_key));
			settings.waitingTone = getBooleanPref(this, R.string.waiting_tone_key);
			settings.setMicGain(getMicGain(this));
			settings.setAudioMode(getPrefString(this, R.string.audio_mode_key));
			settings.setAutoGain(getBooleanPref(this, R.string.auto_gain_key));
			settings.setNoiseSuppression(getBooleanPref(this, R.string.noise_sup_key));
			settings.setEchoCancel(getPrefString(this, R.string.echo_cancel_key));
			settings.setBandwidthEnabled(getBooleanPref(this, R.string.enable_bandwidth_key));
			settings.setBandwidth(getPrefString(this, R.string.bandwidth_option_key));
			putStringRes(this, R.string.exit_bhv_key, "0");
			
			// The widgets do not observe SharedPreferences, so each one is updated by hand from
			// the freshly written values.
			updateEchoCancelSummary(settings.getEchoCancel());
			echoCancelPref.setValue(getPrefString(this, R.string.echo_cancel_key));
			updateAudioModeSummary(settings.getAudioMode());
			audioModePref.setValue(getPrefString(this, R.string.audio_mode_key));
			updateExitBehaviorSummary(getPrefString(this, R.string.exit_bhv_key));
			exitBehaviorPref.setValue(getPrefString(this, R.string.exit_bhv_key));
			silentModePref.setChecked(getBooleanRes(this, R.string.silent_mode_key, true));
			// The default argument has no effect here because the key was just written false.
			waitingTonePref.setChecked(getBooleanRes(this, R.string.waiting_tone_key, true));
			enableBandwidthPref.setChecked(getBooleanRes(this, R.string.enable_bandwidth_key, false));
			// Disabled because the bandwidth flag was just reset to false.
			bandwidthOptionPref.setEnabled(false);
			
			// seekBar is checked for null because it may not exist until the preference's view has
			// been created.
			if(micGainPref.seekBar != null)
				micGainPref.seekBar.setProgress(0);
			noiseSupPref.setChecked(getBooleanPref(this, R.string.noise_sup_key));
			autoGainPref.setChecked(getBooleanPref(this, R.string.auto_gain_key));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The preferences must be inflated before the findPreference lookups below.
		addPreferencesFromResource(R.xml.account_preference_advance);
		setContentView(R.layout.preference_screen_title);

		overridePendingTransition(R.anim.anim_in,R.anim.anim_out);
		saveButton = findViewById(R.id.save);
		resetButton = findViewById(R.id.reset);
		// The shared preference layout includes a Reset button that only this screen makes
		// visible.
		resetButton.setVisibility(View.VISIBLE);
		resetButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);

		getListView().setBackgroundColor(Color.parseColor("#F5F5F5"));
		PreferenceScreen prefUI = getPreferenceScreen();
		echoCancelPref = (ListPreference)prefUI.findPreference(getString(R.string.echo_cancel_key));
		echoCancelPref.setOnPreferenceChangeListener(this);
		silentModePref = (CheckBoxPreference)prefUI.findPreference(getString(R.string.silent_mode_key));
		waitingTonePref = (CheckBoxPreference)prefUI.findPreference(getString(R.string.waiting_tone_key));
		micGainPref = (SeekBarPreference)prefUI.findPreference(getString(R.string.mic_gain_key));
		audioModePref = (ListPreference)prefUI.findPreference(getString(R.string.audio_mode_key));
		audioModePref.setOnPreferenceChangeListener(this);
		autoGainPref = (CheckBoxPreference)prefUI.findPreference(getString(R.string.auto_gain_key));
		noiseSupPref = (CheckBoxPreference)prefUI.findPreference(getString(R.string.noise_sup_key));
		enableBandwidthPref = (CheckBoxPreference)prefUI.findPreference(getString(R.string.enable_bandwidth_key));
		bandwidthOptionPref = (ListPreference)prefUI.findPreference(getString(R.string.bandwidth_option_key));
		bandwidthOptionPref.setOnPreferenceChangeListener(this);
		exitBehaviorPref = (ListPreference)prefUI.findPreference(getString(R.string.exit_bhv_key));
		exitBehaviorPref.setOnPreferenceChangeListener(this);
		initCheckBoxPref(silentModePref);
		initCheckBoxPref(enableBandwidthPref);
		initCheckBoxPref(waitingTonePref);
		// Snapshot used by onBackPressed to restore these values and by Save to detect bandwidth
		// changes.
		silentMode = getBooleanPref(this, R.string.silent_mode_key);
		waitingTone = getBooleanPref(this, R.string.waiting_tone_key);
		micGain = getMicGain(this);
		audioModeValue = getPrefString(this, R.string.audio_mode_key);
		bandwidthOption = getPrefString(this, R.string.bandwidth_option_key);
		autoGain = getBooleanPref(this, R.string.auto_gain_key);
		noiseSup = getBooleanPref(this, R.string.noise_sup_key);
		echoCancelValue = getPrefString(this, R.string.echo_cancel_key);
		enableBandwidth = getBooleanPref(this, R.string.enable_bandwidth_key);
		exitBehaviorValue = getPrefString(this, R.string.exit_bhv_key);

		// Save is enabled only when account credentials exist; this check is not re-run while this
		// screen is open.
		String userName = getPrefString(this, R.string.user_name_key);
		String password = getPrefString(this, R.string.password_key);
		boolean valid = true;
		if (userName == null || password == null || userName.isEmpty() || password.isEmpty()){
			valid = false;
		}
		saveButton.setEnabled(valid);
		updateEchoCancelSummary(echoCancelValue);
		updateAudioModeSummary(audioModeValue);
		updateBandwidthSummary(bandwidthOption);
		updateExitBehaviorSummary(exitBehaviorValue);
		// The bandwidth list can be edited only while bandwidth is enabled.
		bandwidthOptionPref.setEnabled(getBooleanPref(this, R.string.enable_bandwidth_key));
	}       

	/**
	 * Called before the new value is stored; returning true lets Android save it.
	 */
	@Override
	public boolean onPreferenceChange(Preference pref, Object newValue) {
		if (pref == echoCancelPref){	  
			updateEchoCancelSummary((String)newValue); 
			return true;
		}
		else if(pref == exitBehaviorPref){
			updateExitBehaviorSummary((String)newValue);
			return true;
		}
		else if(pref == audioModePref){
			updateAudioModeSummary((String)newValue);
			return true;
		}
		else if(pref == bandwidthOptionPref){
			updateBandwidthSummary((String)newValue);
			return true;
		}
		else if (pref == silentModePref){
			return true;
		}
		else if (pref == waitingTonePref){
			return true;
		}
		else if(pref == enableBandwidthPref){
			// The stored flag still holds the old state, so negating it gives the new one. For
			// example, stored false means the box is being checked, so the list is enabled.
			bandwidthOptionPref.setEnabled(!getBooleanPref(this, R.string.enable_bandwidth_key));
			return true;
		}
		else{
			// Changes to any other preference, such as the mic gain, are rejected by this
			// listener.
			return false;
		}
	}
}
