/*
 * Shows a full-screen translucent win popup with an appear animation and an endlessly rotating
 * shining view. It schedules its own animated close six seconds after show(). A tap anywhere on
 * the layout ends it at once. close() waits for the closing animation to end before calling
 * immediateDismiss(), and the overridden dismiss() goes there directly, so both paths end in
 * Dialog.dismiss().
 */
package com.dornevel.moneyrush.dialog;

import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.dornevel.moneyrush.R;
import com.dornevel.moneyrush.activity.MainActivity;
import com.dornevel.moneyrush.app.MoneyApp;

public class BigWinDialog extends Dialog {

	private final MainActivity main;
	
	private View dialog;

	public BigWinDialog(MainActivity main) {
		super(main, android.R.style.Theme_Translucent_NoTitleBar);
		this.main = main;
		setContentView(R.layout.bigwin_dialog);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		initControls();
	}

	private void initControls() {
		dialog = findViewById(R.id.dialog);
	}

	@Override
	public void show() {
		// Adding the window as not focusable keeps the activity's hidden system bars hidden. Focus
		// is given back once it is showing, and immersive mode is reapplied to this window's decor
		// view.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		super.show();
		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		MoneyApp.hideSoftButtons(getWindow().getDecorView());

		dialog.startAnimation(AnimationUtils.loadAnimation(main, R.anim.dialog_appear));
		findViewById(R.id.shining).startAnimation(AnimationUtils.loadAnimation(main, R.anim.rotate_endless));
		
		// Posted on the calling thread's looper, 6000 ms after show().
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				close();
			}
		}, 6000);
		
		findViewById(R.id.layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				immediateDismiss();
			}
		});
	}

	@Override
	public void dismiss() {
		immediateDismiss();
	}
	
	/**
	 * The view is removed only when the close animation ends, so the popup stays on screen for the
	 * animation's full length.
	 */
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
	
	public void immediateDismiss() {
		super.dismiss();
	}

}
