/*
 * Application class whose startup is entirely AppContext's; onCreate only defers to the
 * superclass.
 */
package com.elsavio.androiddialer;

import com.welrarel.app.AppContext;

public class MyApplication extends AppContext {

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
