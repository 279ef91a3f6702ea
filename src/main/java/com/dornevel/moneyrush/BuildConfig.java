package com.dornevel.moneyrush;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
