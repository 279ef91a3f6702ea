package com.facebook;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Facebook SDK's AppEventsLogger: the app events are logged, not sent.
 */
public class AppEventsLogger {
	static final String TAG = "AppEventsLogger";

	public static void activateApp(Context context) {
		Log.i(TAG, "activateApp " + context.getPackageName());
	}

	public static void deactivateApp(Context context) {
		Log.i(TAG, "deactivateApp " + context.getPackageName());
	}
}
