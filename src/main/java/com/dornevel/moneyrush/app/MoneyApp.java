/*
 * Holds app-wide constants, caches the app name when the process starts, and offers one helper
 * that puts a window into sticky immersive full-screen mode. The product ID constants are what the
 * purchase dialogs pass to MainActivity.buyProduct.
 */
package com.dornevel.moneyrush.app;

import android.app.Application;
import android.os.Build;
import android.view.View;

import com.dornevel.moneyrush.R;

public class MoneyApp extends Application {
	
	public static final String GOOGLE_PLAY_PUBLIC_KEY = "YOUR_GOOGLE_PLAY_PUBLIC_KEY";
	
	public static final String SKU_CRYSTALS_1 = "crystals.10";
	public static final String SKU_CRYSTALS_2 = "crystals.18";
	public static final String SKU_CRYSTALS_3 = "crystals.25";
	public static final String SKU_CRYSTALS_4 = "crystals.40";
	public static final String SKU_CRYSTALS_5 = "crystals.65";
	
	public static final String SKU_7500 = "coins.2";
	public static final String SKU_11000 = "coins.3";
	public static final String SKU_42000 = "coins.10";
	public static final String SKU_20000 = "coins.5";
	public static final String SKU_90000 = "coins.20";
	public static final String SKU_270000 = "coins.50";

	/**
	 * Stays null until onCreate below has run. After that it holds the app_name string resource
	 * for the rest of the process.
	 */
	public static String appName;

	@Override
	public void onCreate() {
		super.onCreate();
		appName = getString(R.string.app_name);
	}

	public static void hideSoftButtons(View decorView) {
	    // Guarded because the immersive-sticky flags need API 19. On older releases the call
	    // leaves the window unchanged.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Hides both bars while keeping the layout stable and drawn behind them; with
			// IMMERSIVE_STICKY, a swipe shows the bars only briefly.
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	    }
	}

}
