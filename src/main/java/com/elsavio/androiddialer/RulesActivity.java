package com.elsavio.androiddialer;

import android.app.Activity;

/**
 * The dual-path rules screen AccountPreference links to. It is reachable only when
 * dualPathAvailable is true, which nothing sets, so it shows nothing.
 */
public class RulesActivity extends Activity {
}
