/*
 * Robolectric tests for the dialer's screens: the splash's chain of permission requests and what
 * it starts, the dial pad's keys, picking a contact, the options menu and the About text. Before
 * each test, setUp marks the service unbindable and stores an operator code. answer() checks the
 * permission the splash last requested and then delivers a result to it, as the system would. A
 * content provider registered under the contacts authority returns one fixed row, so the picker
 * flow has data to read.
 */
package com.elsavio.androiddialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import com.elsavio.dialer.R;
import com.elsavio.services.AppService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The splash, the dial pad, the dial screen's menu and result handling, About.
 */
@RunWith(RobolectricTestRunner.class)
public class AppShellTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// these screens need no service: binding it is left out
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, AppService.class));
		AccountPreference.setOperatorCode(app, "1234");
	}

	private void answer(Activity splash, String permission, int code, int result) {
		// Confirms that the splash asked for the expected permission under the expected request
		// code before answering it.
		ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
		assertEquals(code, request.requestCode);
		assertEquals(permission, request.requestedPermissions[0]);
		// Granting in the shadow app makes later permission checks succeed, while a denial leaves
		// the permission ungranted.
		if (result == PackageManager.PERMISSION_GRANTED)
			shadowOf(app).grantPermissions(permission);
		// the framework clears the pending request when it delivers the answer
		ReflectionHelpers.setField(splash, "mHasCurrentPermissionsRequest", false);
		// The result is passed as a one-element array that matches the single requested
		// permission.
		splash.onRequestPermissionsResult(code, request.requestedPermissions, new int[] { result });
	}

	@Test
	public void splashAsksEachPermissionThenStartsServiceAndDialScreen() {
		SplashScreen denied = Robolectric.buildActivity(SplashScreen.class).setup().get();
		answer(denied, Manifest.permission.READ_CONTACTS, 12, PackageManager.PERMISSION_DENIED);
		assertTrue(denied.isFinishing());
		// an interrupted request delivers empty results: it closes the splash as a denial does
		SplashScreen interrupted = Robolectric.buildActivity(SplashScreen.class).setup().get();
		interrupted.onRequestPermissionsResult(12, new String[0], new int[0]);
		assertTrue(interrupted.isFinishing());

		// Permissions are asked one at a time: contacts (12), audio (13), then location (14); the
		// service starts only after the third grant.
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		answer(splash, Manifest.permission.READ_CONTACTS, 12, PackageManager.PERMISSION_GRANTED);
		answer(splash, Manifest.permission.RECORD_AUDIO, 13, PackageManager.PERMISSION_GRANTED);
		assertNull(shadowOf(app).peekNextStartedService());
		answer(splash, Manifest.permission.ACCESS_COARSE_LOCATION, 14, PackageManager.PERMISSION_GRANTED);
		assertEquals(AppService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		shadowOf(splash).clearNextStartedActivities(); // the permission dialogs
		// The dial screen starts after a delay: nothing has started after 400 ms of main-looper
		// time, and it has started by 500 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(RingerActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void dialPadKeys() {
		RingerActivity screen = Robolectric.buildActivity(RingerActivity.class).setup().get();
		EditText field = screen.findViewById(R.id.dialer_number_field);
		int[] keys = { R.id.dialer_button_1, R.id.dialer_button_2, R.id.dialer_button_3,
				R.id.dialer_button_asterisk, R.id.dialer_button_hash };
		for (int key : keys)
			screen.findViewById(key).performClick();
		// Each key press appends its character and plays one tone.
		assertEquals("123*#", field.getText().toString());
		assertEquals(5, ShadowToneGenerator.getPlayedTones().size());
		// With the cursor after "12", delete removes the 2 before it and leaves the cursor between
		// 1 and 3.
		field.setSelection(2);
		screen.findViewById(R.id.dialer_button_delete).performClick();
		assertEquals("13*#", field.getText().toString());
		// A long press on 0 inserts + at the cursor and 9 follows it, giving 1, +, 9 before "3*#".
		screen.findViewById(R.id.dialer_button_0).performLongClick();
		screen.findViewById(R.id.dialer_button_9).performClick();
		assertEquals("1+93*#", field.getText().toString());
		// A long press on delete clears the whole field.
		screen.findViewById(R.id.dialer_button_delete).performLongClick();
		assertEquals("", field.getText().toString());
	}

	/** The picker's answer: one phone row for any query. */
	public static class Contacts extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
			// Whatever the query, one row with a number and a display name comes back.
			MatrixCursor cursor = new MatrixCursor(new String[] { Phone.NUMBER, Phone.DISPLAY_NAME });
			cursor.addRow(new Object[] { "5551234", "Ann" });
			return cursor;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void addButtonPicksAContact() {
		// Registered under the contacts authority, so queries on Phone.CONTENT_URI reach this
		// provider.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		RingerActivity screen = Robolectric.buildActivity(RingerActivity.class).setup().get();
		screen.findViewById(R.id.dialer_button_add).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(125, picker.requestCode);
		// The started intent carries the pick intent as EXTRA_INTENT, so the action and the URI
		// are checked on that inner intent.
		Intent pick = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(Phone.CONTENT_URI, pick.getData());
		// The result URI names row 7, but the provider returns the same row for any query, so the
		// fields get its number and name.
		shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "7")));
		assertEquals("5551234", ((EditText) screen.findViewById(R.id.dialer_number_field)).getText().toString());
		assertEquals("Ann", ((TextView) screen.findViewById(R.id.dialer_name_field)).getText().toString());
	}

	@Test
	public void menuOpensEveryScreenAndAboutShowsTheVersion() {
		RingerActivity screen = Robolectric.buildActivity(RingerActivity.class).setup().get();
		Menu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		Class<?>[] screens = { AccountPreference.class, AccountPreferenceAdvance.class,
				CallLogActivity.class, CallLogActivity2.class, AboutActivity.class };
		// Exactly one menu item per screen, in this order.
		assertEquals(screens.length, menu.size());
		Intent opened = null;
		String[] titles = { "Account", "Advanced", "Call log", "Call log by type", "About" };
		for (int i = 0; i < screens.length; i++) {
			assertEquals(titles[i], menu.getItem(i).getTitle());
			// Each item is handled and starts its screen, so opened ends as the About intent.
			assertTrue(screen.onOptionsItemSelected(menu.getItem(i)));
			opened = shadowOf(screen).getNextStartedActivity();
			assertEquals(screens[i].getName(), opened.getComponent().getClassName());
		}
		// About is built from the intent the menu started.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, opened).setup().get();
		assertEquals("Elsavio Dialer version 1.0.0\nA SIP dialer.",
				((TextView) about.findViewById(R.id.about_text)).getText().toString());
	}
}
