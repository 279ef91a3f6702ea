package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Stand-in for Google Play services' GooglePlayServicesUtil: the error dialog says what failed.
 */
public final class GooglePlayServicesUtil {

	/**
	 * Ignores requestCode, and OK only closes the dialog, whereas the Play services dialog uses
	 * that request code to start its fix.
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		String message = errorCode == ConnectionResult.SIGN_IN_REQUIRED
				? "Sign-in required: add a Google account to this device."
				: "Google sign-in failed (error " + errorCode + ").";
		return new AlertDialog.Builder(activity)
				.setTitle("Google sign-in")
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
