package com.elsavio.androiddialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.elsavio.dialer.R;
import com.elsavio.services.AppService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start on Robolectric, its host here (the README's start command): not a test, it
 * asserts nothing. It does the host's part only: launches the splash, answers each permission
 * prompt Allow, creates the service the splash starts and hands its binder to the dial screen,
 * then prints what a person would see and draws the dial screen to target/dial-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication(); // MyApplication
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
		ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission(), last = null;
		for (; asked != null && asked != last; last = asked, asked = shadowOf(splash).getLastRequestedPermission()) {
			System.out.println("Permission prompt: " + asked.requestedPermissions[0] + " -> Allow");
			shadowOf(app).grantPermissions(asked.requestedPermissions);
			// the framework clears the pending request when it delivers the answer
			ReflectionHelpers.setField(splash, "mHasCurrentPermissionsRequest", false);
			splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
					new int[] { PackageManager.PERMISSION_GRANTED });
		}
		Intent started = shadowOf(app).getNextStartedService();
		ComponentName dialScreen = new ComponentName(app, RingerActivity.class);
		Intent dial = null;
		for (int ms = 0; dial == null && ms < 5000; ms += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			for (Intent next; (next = shadowOf(splash).getNextStartedActivity()) != null;)
				if (dialScreen.equals(next.getComponent()))
					dial = next;
		}
		if (started == null || dial == null) {
			System.out.println("The splash closed before the dial screen: " + (started == null ? "no service" : "no dial screen"));
			return;
		}

		// what Android does for startService and bindService
		AppService service = Robolectric.buildService(AppService.class, started).create().startCommand(0, 1).get();
		shadowOf(app).setComponentNameAndServiceForBindService(started.getComponent(), service.onBind(started));
		RingerActivity screen = Robolectric.buildActivity(RingerActivity.class, dial).setup().get();
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}

		System.out.println("Status line: " + ((TextView) screen.findViewById(R.id.dialer_status)).getText());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing())
			System.out.println("Dialog open: " + shadowOf(dialog).getTitle());
		System.out.println("Service state: " + service.getState());

		View root = screen.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/dial-screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Dial screen drawn to target/dial-screen.png");
	}
}
