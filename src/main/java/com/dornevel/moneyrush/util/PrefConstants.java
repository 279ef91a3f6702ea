/*
 * Shared string keys for the app's preferences file and the values stored in it.
 */
package com.dornevel.moneyrush.util;

public class PrefConstants {

	public static final String PREFS = "prefs";
	public static final String TOKEN = "token";
	public static final String HAS_PURCHASES = "has_purchases";
	public static final String TUTORIAL_SHOWN = "tutorial_shown";
	public static final String DAYS_IN_A_ROW = "days_in_a_row";
	public static final String LAST_ENTER = "last_enter";
	
}
