/*
 * Shows a level-up popup with the given level number. It animates in, rotates a shining view and
 * closes itself four seconds after show(). It has no tap-to-close, and its dismiss() does nothing,
 * so the timed close(), ending in immediateDismiss(), is the way it leaves the screen unless a
 * caller uses immediateDismiss() directly.
 */
package com.dornevel.moneyrush.dialog;

import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.dornevel.moneyrush.R;
import com.dornevel.moneyrush.activity.MainActivity;
import com.dornevel.moneyrush.app.MoneyApp;

public class LvlupDialog extends Dialog {

	private final MainActivity main;
	
	private View dialog;
	private TextView lvl;
	private int level = 0;

	public LvlupDialog(MainActivity main, int level) {
		super(main, android.R.style.Theme_Translucent_NoTitleBar);
		this.main = main;
		setContentView(R.layout.lvlup_dialog);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.level = level;
		initControls();
	}

	private void initControls() {
		dialog = findViewById(R.id.dialog);
		lvl = (TextView) findViewById(R.id.lvl);
		// Concatenating with "" turns the int into text; for example, level 12 shows "12". Passing
		// the int on its own would be read as a string resource ID.
		lvl.setText(level + "");
	}

	@Override
	public void show() {
		// Not focusable while the window is added, so the hidden system bars stay hidden. Focus
		// returns once the dialog is showing.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		super.show();
		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		MoneyApp.hideSoftButtons(getWindow().getDecorView());

		dialog.startAnimation(AnimationUtils.loadAnimation(main, R.anim.dialog_appear));
		findViewById(R.id.shining).startAnimation(AnimationUtils.loadAnimation(main, R.anim.rotate_endless));
		
		// The animated close starts 4000 ms after show().
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				close();
			}
		}, 4000);
	}

	/**
	 * A no-op, so dismiss() calls leave the dialog showing; this includes the one Dialog.cancel()
	 * makes on back press.
	 */
	@Override
	public void dismiss() {}
	
	private void close() {
		Animation hideAnimation = AnimationUtils.loadAnimation(main, R.anim.dialog_close);
		hideAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				immediateDismiss();
			}
		});
		dialog.startAnimation(hideAnimation);
	}
	
	/**
	 * Public, and the only path to Dialog.dismiss(). Callers that need to remove this dialog must
	 * use it instead of dismiss().
	 */
	public void immediateDismiss() {
		super.dismiss();
	}

}
