package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

/**
 * Stand-in for Google Play services' ConnectionResult. The sign-in stand-in's failures carry no
 * resolution: the app shows the error dialog instead.
 */
public class ConnectionResult {

	public static final int SIGN_IN_REQUIRED = 4;

	private final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}

	public boolean hasResolution() {
		return false;
	}

	/**
	 * Starts nothing, as there is no resolution to start.
	 */
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
	}

	public int getErrorCode() {
		return errorCode;
	}
}
