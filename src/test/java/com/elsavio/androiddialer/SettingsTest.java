/*
 * Exercises the account and advanced settings screens by feeding values through each preference's
 * change listener, as its dialog would. accepts() asks the listener, and enter() and pick() store
 * the value only when it agrees. Save copies the values into AppSettings and returns RESULT_OK
 * with pref_changed set. Back leaves stored preferences at their last saved values, and Reset
 * restores defaults. Each test ends by opening the other screen, to show that what Back or Reset
 * wrote still loads there.
 */
package com.elsavio.androiddialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Menu;

import com.elsavio.dialer.R;
import com.elsavio.services.AppService;
import com.welrarel.config.AppSettings;
import com.welrarel.net2.Actions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/**
 * The account and advanced settings screens, opened from the dial screen.
 */
@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final Context app = RuntimeEnvironment.getApplication();

	/** What the preference's dialog does with what the user typed or picked. */
	private static boolean accepts(Preference pref, Object value) {
		// Throws if the preference has no listener, so each preference used here must have one.
		return pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value);
	}

	/**
	 * Mirrors the dialog: a value the listener refuses is never written to the preference.
	 */
	private static void enter(EditTextPreference pref, String value) {
		if (accepts(pref, value))
			pref.setText(value);
	}

	private static void pick(ListPreference pref, String value) {
		if (accepts(pref, value))
			pref.setValue(value);
	}

	private static <T> T find(PreferenceActivity screen, int key) {
		// The cast is unchecked, so asking for the wrong type fails with ClassCastException where
		// the caller assigns the result.
		@SuppressWarnings("unchecked")
		T pref = (T) screen.findPreference(screen.getString(key));
		return pref;
	}

	private String stored(int key) {
		// Reads what is actually persisted, not what the screen shows, and gives "" when the key
		// is absent.
		return PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(key), "");
	}

	@Test
	public void accountSaveNeedsBothAndBackRestores() {
		AccountPreference.setOperatorCode(app, "1234");
		// The service cannot be bound, so the dial screen runs without it.
		shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(app, AppService.class));
		RingerActivity ringer = Robolectric.buildActivity(RingerActivity.class).setup().get();
		Menu menu = new RoboMenu(ringer);
		ringer.onCreateOptionsMenu(menu);
		ringer.onOptionsItemSelected(menu.getItem(0));
		Intent open = shadowOf(ringer).getNextStartedActivityForResult().intent;

		AccountPreference screen = Robolectric.buildActivity(AccountPreference.class, open).setup().get();
		// Save stays disabled until both the user name and the password have been accepted.
		assertFalse(screen.findViewById(R.id.save).isEnabled());
		enter(find(screen, R.string.user_name_key), "1001");
		assertFalse(screen.findViewById(R.id.save).isEnabled());
		EditTextPreference password = find(screen, R.string.password_key);
		enter(password, "secret");
		assertTrue(screen.findViewById(R.id.save).isEnabled());
		assertEquals("1001", this.<EditTextPreference>find(screen, R.string.user_name_key).getSummary());
		// The summary is a fixed mask: the 6-character "secret" shows as 8 asterisks, so its
		// length is not shown.
		assertEquals("********", password.getSummary());
		screen.findViewById(R.id.save).performClick();
		Intent result = shadowOf(screen).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(result.getBooleanExtra("pref_changed", false));
		assertEquals("1001", AppSettings.getInstance().getUsername());
		assertEquals("secret", AppSettings.getInstance().getPassword());
		// the dial screen announces the change, which restarts the service's authentication
		shadowOf(ringer).receiveResult(open, Activity.RESULT_OK, result);
		// Index 0 is the first broadcast sent: the result above produced the credential-change
		// announcement.
		assertEquals(Actions.dialerCredentialChanged,
				shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());

		screen = Robolectric.buildActivity(AccountPreference.class).setup().get();
		assertEquals("1001", this.<EditTextPreference>find(screen, R.string.user_name_key).getSummary());
		enter(find(screen, R.string.user_name_key), "2002");
		enter(find(screen, R.string.password_key), "other");
		// Back discards "2002" and "other": the stored values remain those saved above.
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		assertEquals("1001", stored(R.string.user_name_key));
		assertEquals("secret", stored(R.string.password_key));
		// Back wrote the echo-cancel checkbox; the advanced screen still opens
		AccountPreferenceAdvance advanced = Robolectric.buildActivity(AccountPreferenceAdvance.class).setup().get();
		assertEquals("No Echo Canceller", this.<ListPreference>find(advanced, R.string.echo_cancel_key).getSummary());
	}

	@Test
	public void advancedSummariesSaveResetAndBack() {
		// A blank bandwidth makes the list show its default, "Medium".
		AppSettings.getInstance().setBandwidth("");
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.user_name_key), "1001")
				.putString(app.getString(R.string.password_key), "secret").commit();
		AccountPreferenceAdvance screen = Robolectric.buildActivity(AccountPreferenceAdvance.class).setup().get();
		ListPreference echo = find(screen, R.string.echo_cancel_key);
		ListPreference bandwidth = find(screen, R.string.bandwidth_option_key);
		ListPreference exit = find(screen, R.string.exit_bhv_key);
		assertEquals("No Echo Canceller", echo.getSummary());
		assertEquals("Mode 1", this.<ListPreference>find(screen, R.string.audio_mode_key).getSummary());
		assertEquals("Medium", bandwidth.getSummary());
		assertEquals("Ask me", exit.getSummary());
		// The bandwidth list stays disabled until the limit checkbox is on; the checkbox, too,
		// goes through its listener.
		assertFalse(bandwidth.isEnabled());

		CheckBoxPreference limit = find(screen, R.string.enable_bandwidth_key);
		if (accepts(limit, true))
			limit.setChecked(true);
		assertTrue(bandwidth.isEnabled());
		// Value "2" shows as "Low" for bandwidth and as "Acoustic Echo Canceler" for echo.
		pick(bandwidth, "2");
		pick(echo, "2");
		assertEquals("Low", bandwidth.getSummary());
		assertEquals("Acoustic Echo Canceler", echo.getSummary());
		screen.findViewById(R.id.save).performClick();
		assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("pref_changed", false));
		assertEquals("2", AppSettings.getInstance().getBandwidth());
		assertTrue(AppSettings.getInstance().getBandwidthEnabled());
		assertEquals("2", AppSettings.getInstance().getEchoCancel());

		screen = Robolectric.buildActivity(AccountPreferenceAdvance.class).setup().get();
		exit = find(screen, R.string.exit_bhv_key);
		pick(exit, "2");
		assertEquals("Close", exit.getSummary());
		bandwidth = find(screen, R.string.bandwidth_option_key);
		pick(bandwidth, "0");
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		// Back did not persist exit "2" (still "") or bandwidth "0", which keeps the "2" saved
		// before.
		assertEquals("", stored(R.string.exit_bhv_key));
		assertEquals("2", stored(R.string.bandwidth_option_key));

		screen = Robolectric.buildActivity(AccountPreferenceAdvance.class).setup().get();
		// Reset sets echo back to "0" and unchecks the limit, which disables the bandwidth list
		// again.
		screen.findViewById(R.id.reset).performClick();
		assertEquals("No Echo Canceller", this.<ListPreference>find(screen, R.string.echo_cancel_key).getSummary());
		assertFalse(this.<CheckBoxPreference>find(screen, R.string.enable_bandwidth_key).isChecked());
		assertFalse(this.<ListPreference>find(screen, R.string.bandwidth_option_key).isEnabled());
		assertEquals("0", AppSettings.getInstance().getEchoCancel());
		assertFalse(AppSettings.getInstance().getBandwidthEnabled());
		// Reset wrote the echo-cancel list value; the account screen still opens
		AccountPreference account = Robolectric.buildActivity(AccountPreference.class).setup().get();
		assertEquals("1001", this.<EditTextPreference>find(account, R.string.user_name_key).getSummary());
	}
}
