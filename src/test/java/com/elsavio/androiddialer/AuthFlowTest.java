package com.elsavio.androiddialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.elsavio.dialer.R;
import com.elsavio.services.AppService;
import com.welrarel.app.AppContext;
import com.welrarel.auth.ResponseParser;
import com.welrarel.config.AppSettings;
import com.welrarel.net2.Actions;
import com.welrarel.net2.IdGenerator;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The service's authentication (the licence) as the dial screen shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthFlowTest {
	/** The generator's failure status (9) the service publishes: the library is absent. */
	private static final String REFUSED = "auth error: Network Error";
	private final Application app = RuntimeEnvironment.getApplication();
	private AppService service;
	private TextView status;

	@Before
	public void setUp() {
		// a fresh bus on this test's main looper; the last test's may hold undelivered posts
		ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
	}

	private void account(String operatorCode) {
		AppSettings.getInstance().setUsername("1001");
		AppSettings.getInstance().setPassword("secret");
		AppSettings.getInstance().setOfflineCount(operatorCode);
		if (!operatorCode.isEmpty())
			AccountPreference.setOperatorCode(app, operatorCode);
	}

	/** The dial screen bound to the service, which then starts as the splash starts it. */
	private RingerActivity start() throws Exception {
		ServiceController<AppService> controller = Robolectric.buildService(AppService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppService.class),
				controller.get().onBind(new Intent()));
		RingerActivity screen = Robolectric.buildActivity(RingerActivity.class).setup().get();
		status = screen.findViewById(R.id.dialer_status);
		shadowOf(Looper.getMainLooper()).idle();
		service = controller.create().get();
		return screen;
	}

	private void await(String text) throws Exception {
		for (int i = 0; i < 100 && !text.equals(status.getText().toString()); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(text, status.getText().toString());
	}

	private void connectivity(NetworkInfo network) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(network);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Test
	public void licenceRefusesAndNetworkOrCredentialChangeAuthenticatesAgain() throws Exception {
		account("1234");
		start();
		await(REFUSED);

		NetworkInfo up = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		connectivity(null);
		await("no network");
		connectivity(up);
		await(REFUSED);

		SharedPreferences auth = app.getSharedPreferences("PREF_AUTH", 0);
		auth.edit().putString("AUTH_STRING", "old").commit();
		status.setText("");
		app.sendBroadcast(new Intent(Actions.dialerCredentialChanged));
		await(REFUSED);
		// the restart generated anew, dropping the stored answer first
		assertEquals("", auth.getString("AUTH_STRING", null));
	}

	@Test
	public void authAnswerGoesThroughTheParserAndItsRefusalReachesTheScreen() throws Exception {
		account("1234");
		// the last attempt's status asks for the offline request and its answer
		AppContext.lastStatus = 318;
		try {
			start();
			await("authenticating");
			// a credential change replaces the pending retry: the offline requests keep their 10 s
			// pace, so the fourth is still under way 30 s on
			app.sendBroadcast(new Intent(Actions.dialerCredentialChanged));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
			assertEquals("authenticating", status.getText().toString());
			// without the library the request cannot be sealed, so nothing went out
			for (Intent sent : shadowOf(app).getBroadcastIntents())
				assertTrue(!AppService.ACTION_AUTH_REQUEST.equals(sent.getAction()));
			service.onStartCommand(new Intent().putExtra("fbase_auth_response",
					IdGenerator.encode("*WrongOpCode#   ".getBytes())), 0, 1);
			await("auth error");
			// nor can the answer be opened: the parser refuses it as no answer
			assertEquals(-1, ResponseParser.getInstance().errorCode);
		} finally {
			AppContext.lastStatus = 0;
		}
	}

	@Test
	public void withoutOperatorCodeTheScreenAsksForItAndKeepsIt() throws Exception {
		account("");
		start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("4321");
		await(REFUSED);
		status.setText("");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("4321", AccountPreference.getPrefString(app, R.string.operator_code_key));
		assertEquals("4321", AppSettings.getInstance().getOfflineCount());
		// the code is announced as a credential change: authentication runs again
		await(REFUSED);
	}
}
