/*
 * Base activity that gives its subclasses a shortcut to the device's telephony system service.
 */
package com.lorsanor.ui;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

public class BaseActivity extends Activity {

	/**
	 * Looks the service up on each call, so no instance state is kept.
	 */
	public TelephonyManager getTelephonyManager() {
		return (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	}
}
