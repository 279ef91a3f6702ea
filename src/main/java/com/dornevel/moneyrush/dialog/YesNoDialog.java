/*
 * Builds a translucent, full-screen yes/no question on a MainActivity. show plays the appear
 * animation on the inner dialog view after the system soft buttons are hidden, and the listener
 * must not be null, since both clicks call it.
 */
package com.dornevel.moneyrush.dialog;

import android.app.Dialog;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.dornevel.moneyrush.R;
import com.dornevel.moneyrush.activity.MainActivity;
import com.dornevel.moneyrush.app.MoneyApp;

/**
 * Full-screen question with a yes and a no button. Each button closes the dialog and tells the
 * listener.
 */
public class YesNoDialog extends Dialog {

	public interface YesNoListener {
		void yes();

		void no();
	}

	private final MainActivity main;

	private View dialog;

	public YesNoDialog(MainActivity main, String title, String text, YesNoListener listener) {
		super(main, android.R.style.Theme_Translucent_NoTitleBar);
		this.main = main;
		setContentView(R.layout.yes_no_dialog);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		initControls(title, text, listener);
	}

	private void initControls(String title, String text, final YesNoListener listener) {
		// Kept so that show can animate this inner view rather than the whole window. The
		// constructor sets it, so it is never null when show runs.
		dialog = findViewById(R.id.dialog);
		((TextView) findViewById(R.id.title)).setText(title);
		((TextView) findViewById(R.id.text)).setText(text);

		findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the listener runs, so a listener that opens
				// another dialog does so after this one has closed.
				dismiss();
				listener.yes();
			}
		});

		findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				listener.no();
			}
		});
	}

	@Override
	public void show() {
		// super.show runs while the window is unfocusable, and the flag is cleared right after so
		// that the shown dialog can take focus.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		super.show();
		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		MoneyApp.hideSoftButtons(getWindow().getDecorView());

		dialog.startAnimation(AnimationUtils.loadAnimation(main, R.anim.dialog_appear));
	}

}
