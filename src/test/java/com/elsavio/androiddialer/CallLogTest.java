/*
 * Drives both call log screens on rows written by real SIP calls. Each test starts sipp through
 * sipp(), points the account at a local relay that forwards to the port sipp listens on, and binds
 * the dial screen to a Robolectric-built service. It waits for the licence refusal, then calls
 * startRegistration() and places or takes calls so the dial screen writes rows. The first test
 * checks ordering, select-all, handing a number back and context-menu deletes. The second checks
 * the type filter, multi-select delete and the two-step Back. setUp gives each test a fresh bus
 * and relay, and tearDown destroys whatever sipp processes the list holds.
 */
package com.elsavio.androiddialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elsavio.calllog.CallLogDatabase;
import com.elsavio.dialer.R;
import com.elsavio.services.AppService;
import com.welrarel.app.AppContext;
import com.welrarel.config.AppSettings;
import com.welrarel.config.SessionInfo;
import com.welrarel.proxy.ProxyRelay;
import com.welrarel.sip.SipClientTest;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Both call log screens on the rows the dial screen writes for the calls it places and takes,
 * through the relay stand-in to sipp (the licence refuses, so registration starts by startRegistration()).
 */
@RunWith(RobolectricTestRunner.class)
public class CallLogTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Handed to SipClientTest.sipp on every launch, so tearDown can destroy whatever it holds even
	 * when an assertion stops a test midway.
	 */
	private final List<Process> sipps = new ArrayList<>();
	private ProxyRelay relay;
	/**
	 * A UDP port that sipp is told to listen on with -p; it is also the relay's forwarding target.
	 */
	private int peerPort;
	private AppService service;
	private RingerActivity ringer;
	private TextView status;

	@Before
	public void setUp() throws Exception {
		// Clears EventBus's default instance so this test builds a new bus, instead of reusing one
		// that may still hold an earlier test's posts.
		ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
		// Binding with no port lets the OS choose a free one. Closing the socket straight away
		// releases that port for sipp.
		try (DatagramSocket s = new DatagramSocket()) {
			peerPort = s.getLocalPort();
		}
		// The key matches the proxy_server_key that register() writes, and the target is sipp's
		// loopback port.
		relay = new ProxyRelay("relay-key", 0, -1, new InetSocketAddress(InetAddress.getLoopbackAddress(), peerPort), null);
	}

	@After
	public void tearDown() throws Exception {
		// Processes go first, then the service, then the relay. A null service means register()
		// never reached service creation.
		for (Process p : sipps)
			p.destroy();
		if (service != null)
			service.stop();
		relay.close();
	}

	private Process sipp(String scenario, int calls, String... args) throws Exception {
		return SipClientTest.sipp(sipps, scenario, calls, args);
	}

	private void await(String text) throws Exception {
		// Polls up to 300 times with 20 ms sleeps, about 6 s plus idle time, because call setup
		// and teardown through sipp take real time.
		for (int i = 0; i < 300 && !text.equals(status.getText().toString()); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(text, status.getText().toString());
	}

	/** The dial screen, registered through the relay to a sipp that takes the given calls. */
	private void register(int calls) throws Exception {
		// sipp handles one more scenario than the number of calls. That is why the second test can
		// wait for it to exit after the registration and one call.
		sipp("uas.xml", 1 + calls, "-p", "" + peerPort);
		((AppContext) app).useAccount = false;
		AppSettings settings = AppSettings.getInstance();
		settings.setUsername("1001");
		settings.setPassword("secret");
		// Sends the client through the relay: the stored proxy key names it, and proxyPort is the
		// relay's app-side port.
		settings.prefs.edit().putString("proxy_server_key", "relay-key").putInt("protocol", 0).commit();
		settings.proxyPort = relay.appPort();
		// With an operator code stored, the dial screen does not open the dialog that asks for
		// one.
		AccountPreference.setOperatorCode(app, "1234");
		ServiceController<AppService> controller = Robolectric.buildService(AppService.class);
		// The binder must be registered before the activity's setup binds. The service itself is
		// created only afterwards, in the order the splash would start it.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppService.class),
				controller.get().onBind(new Intent()));
		ringer = Robolectric.buildActivity(RingerActivity.class).setup().get();
		status = ringer.findViewById(R.id.dialer_status);
		shadowOf(Looper.getMainLooper()).idle();
		service = controller.create().get();
		// Registration has to be started by hand here: without the library the licence is refused,
		// and this status is shown first.
		await("auth error: Network Error");
		service.startRegistration();
		await("registered");
	}

	/**
	 * Each call is hung up and the status must return to "registered", so the next dial starts
	 * from idle and writes its own row.
	 */
	private void dial(String number) throws Exception {
		((EditText) ringer.findViewById(R.id.dialer_number_field)).setText(number);
		ringer.findViewById(R.id.dialer_button_call).performClick();
		await("connected");
		ringer.findViewById(R.id.dialer_button_call_end).performClick();
		await("registered");
	}

	private Intent open(int menuIndex) {
		Menu menu = new RoboMenu(ringer);
		ringer.onCreateOptionsMenu(menu);
		// The selected item starts the log screen for a result. Index 2 opens CallLogActivity and
		// index 3 opens CallLogActivity2.
		ringer.onOptionsItemSelected(menu.getItem(menuIndex));
		return shadowOf(ringer).getNextStartedActivityForResult().intent;
	}

	private static RoboMenuItem contextItem(int id) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				// Position 0 makes every context action act on the list's first (newest) row.
				return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
			}
		};
	}

	@Test
	public void callLogListsPlacedCallsNewestFirst() throws Exception {
		register(2);
		dial("555");
		dial("556");
		((EditText) ringer.findViewById(R.id.dialer_number_field)).setText("");
		// An empty number field writes no row, which is why the count below is 2 and not 3.
		ringer.findViewById(R.id.dialer_button_call).performClick(); // nothing to dial: no row

		Intent intent = open(2);
		CallLogActivity log = Robolectric.buildActivity(CallLogActivity.class, intent).setup().get();
		ListView list = log.findViewById(R.id.call_log_list);
		// The list fills after setup, so this polls for up to 100 × 20 ms until both rows appear.
		for (int i = 0; i < 100 && list.getAdapter().getCount() < 2; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(2, list.getAdapter().getCount());
		// "556" was dialled second, so it sits at index 0 because the list is newest first.
		SessionInfo newest = (SessionInfo) list.getAdapter().getItem(0);
		assertEquals("556", newest.number);
		assertEquals("Outgoing", newest.numberType);
		assertEquals("555", ((SessionInfo) list.getAdapter().getItem(1)).number);

		// The first option's title follows the check state: "Select all" checks every row, and
		// then "Uncheck all" clears them again.
		Menu options = new RoboMenu(log);
		log.onPrepareOptionsMenu(options);
		assertEquals("Select all", options.getItem(0).getTitle());
		log.onOptionsItemSelected(options.getItem(0));
		assertTrue(newest.checked);
		log.onPrepareOptionsMenu(options);
		assertEquals("Uncheck all", options.getItem(0).getTitle());
		log.onOptionsItemSelected(options.getItem(0));
		assertFalse(newest.checked);

		// a tap hands the number back to the dial screen
		shadowOf(list).performItemClick(1);
		assertEquals(Activity.RESULT_OK, shadowOf(log).getResultCode());
		// Delivers the log's result intent to the dial screen, which copies the tapped row's
		// number (row 1, "555") into the number field.
		shadowOf(ringer).receiveResult(intent, Activity.RESULT_OK, shadowOf(log).getResultIntent());
		assertEquals("555", ((EditText) ringer.findViewById(R.id.dialer_number_field)).getText().toString());

		// A fresh screen is built because the tap set a result on the first one.
		log = Robolectric.buildActivity(CallLogActivity.class, intent).setup().get();
		for (int i = 0; i < 100 && log.<ListView>findViewById(R.id.call_log_list).getAdapter().getCount() < 2; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Deleting row 0 leaves one row in the database, and delete-all empties both the adapter
		// and the database.
		log.onContextItemSelected(contextItem(R.id.action_delete));
		assertEquals(1, new CallLogDatabase(app).getCallLogs(1).size());
		log.onContextItemSelected(contextItem(R.id.action_delete_all));
		assertEquals(0, log.<ListView>findViewById(R.id.call_log_list).getAdapter().getCount());
		assertEquals(0, new CallLogDatabase(app).getCallLogs(1).size());
	}

	@Test
	public void callLogByTypeFiltersSelectsAndDeletes() throws Exception {
		register(1);
		dial("555");
		// The first sipp must exit, after the registration plus one call, before the caller below
		// can reuse peerPort.
		assertTrue(sipps.get(0).waitFor(30, TimeUnit.SECONDS));
		// a call in: sipp takes the registrar's port, where the relay sends the client's SIP
		Process caller = sipp("uac.xml", 1, "-p", "" + peerPort, "-s", "1001", "127.0.0.1:" + relay.sipPort());
		await("incoming");
		ringer.findViewById(R.id.dialer_button_answer).performClick();
		await("connected");
		assertTrue(caller.waitFor(30, TimeUnit.SECONDS));
		await("registered");

		CallLogActivity2 log = Robolectric.buildActivity(CallLogActivity2.class, open(3)).setup().get();
		ListView list = log.findViewById(R.id.call_log_list);
		Spinner type = log.findViewById(R.id.call_type);
		// Two rows: the answered incoming call is newest, so it comes first, and its number is the
		// caller's "sipp".
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Incoming", ((SessionInfo) list.getAdapter().getItem(0)).numberType);
		assertEquals("sipp", ((SessionInfo) list.getAdapter().getItem(0)).number);
		// Spinner positions: 2 ("Regular") shows neither call and 1 ("Voip") shows both.
		type.setSelection(2); // Regular
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getAdapter().getCount());
		type.setSelection(1); // Voip
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list.getAdapter().getCount());

		View delete = log.findViewById(R.id.delete);
		assertEquals(View.INVISIBLE, delete.getVisibility());
		// A long click switches the list into selection mode and reveals the delete button.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		assertEquals(View.VISIBLE, delete.getVisibility());
		// Creates the row views, so the first row's checkbox exists to be clicked.
		shadowOf(list).populateItems();
		list.getChildAt(0).findViewById(R.id.call_log_check).performClick();
		delete.performClick();
		// Only the checked incoming row is deleted, so "555" is the one left in the database.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("555", new CallLogDatabase(app).getCallLogs(1).get(0).number);
		// The first Back only leaves selection mode, and the second one finishes the screen.
		log.onBackPressed();
		assertEquals(View.INVISIBLE, delete.getVisibility());
		assertFalse(log.isFinishing());
		log.onBackPressed();
		assertTrue(log.isFinishing());
	}
}
