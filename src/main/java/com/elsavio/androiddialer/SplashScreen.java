/*
 * Startup screen that asks for READ_CONTACTS, RECORD_AUDIO and ACCESS_COARSE_LOCATION one at a
 * time, then runs a ConnectivityChecker. When the checker reports back through onComplete, it
 * starts AppService and opens RingerActivity after 500 ms. checkPermissions requests only the
 * first missing permission and returns false. onRequestPermissionsResult calls it again after each
 * grant, so the chain advances one permission per dialog until all three are granted.
 */
package com.elsavio.androiddialer;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.elsavio.dialer.R;
import com.elsavio.services.AppService;
import com.welrarel.net2.ConnectivityChecker;

public class SplashScreen extends Activity implements ConnectivityChecker.Callback {

	private Handler handler;
	private ConnectivityChecker helper;

	private boolean checkPermissions() {
		ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.READ_CONTACTS }, 12);
			// Request codes 12, 13 and 14 tell onRequestPermissionsResult which request answered.
			return false;
		}

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.RECORD_AUDIO }, 13);
			return false;
		}

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION) 
				!= PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted.
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, 14);
			return false;
		}
		
		// Reached only when all three requested permissions are already granted.
		return true;

	}

	@Override
	public final void onComplete() {

		startService(new Intent(SplashScreen.this, AppService.class));
		// The handler was created on the main thread in onCreate, so the delayed start of
		// RingerActivity runs on the UI thread.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				startActivity(new Intent(SplashScreen.this, RingerActivity.class));
				finish();
				overridePendingTransition(R.anim.anim_exit_in,
						R.anim.anim_exit_out);
			}
		}, 500);

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the launch only brings an existing task to the front, the splash closes at once,
		// skipping the layout, the permissions and the connectivity check.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			finish();
			return;
		}
		setContentView(R.layout.splash_screen_layout);
		overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
		handler = new Handler();
		// The activity serves as both the context and the callback that receives onComplete.
		helper = new ConnectivityChecker(this, this);
		// The connectivity check starts here only if every permission is already granted;
		// otherwise it starts from onRequestPermissionsResult once the last grant arrives.
		if (checkPermissions())
			helper.checkConnectivity();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {

		switch (requestCode) {
		case 11:
		case 12:
		case 13:
		case 14:
			// Any denial closes the splash, as does an interrupted request (empty results). A grant
			// resumes the chain with the next missing permission.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (checkPermissions())
					helper.checkConnectivity();
			} else
				finish();
			break;
		// Any other request code also closes the splash screen.
		default:
			finish();
		}
	}
}
