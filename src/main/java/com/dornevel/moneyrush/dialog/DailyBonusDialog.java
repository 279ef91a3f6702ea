/*
 * Shows a daily bonus popup whose image depends on the number of days passed in. It animates in,
 * spins a shining view and closes itself with an animation six seconds after show(). Tapping the
 * layout, or any call to dismiss(), ends it at once through immediateDismiss().
 */
package com.dornevel.moneyrush.dialog;

import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.dornevel.moneyrush.R;
import com.dornevel.moneyrush.activity.MainActivity;
import com.dornevel.moneyrush.app.MoneyApp;

public class DailyBonusDialog extends Dialog {

	private final MainActivity main;
	
	private View dialog;
	private ImageView bonus;
	private int days = 0;

	/**
	 * days is used only by initControls to pick the bonus image.
	 */
	public DailyBonusDialog(MainActivity main, int days) {
		super(main, android.R.style.Theme_Translucent_NoTitleBar);
		this.main = main;
		setContentView(R.layout.daily_bonus_dialog);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.days = days;
		initControls();
	}

	private void initControls() {
		dialog = findViewById(R.id.dialog);
		bonus = (ImageView) findViewById(R.id.bonus);
		
		// Days 1 to 5 each choose their own image; for example, days = 3 shows dailybonus300.
		// Zero, negative values or anything above 5 keep the image set in the layout.
		switch (days) {
		case 1: bonus.setImageResource(R.drawable.dailybonus100); break;
		case 2: bonus.setImageResource(R.drawable.dailybonus200); break;
		case 3: bonus.setImageResource(R.drawable.dailybonus300); break;
		case 4: bonus.setImageResource(R.drawable.dailybonus400); break;
		case 5: bonus.setImageResource(R.drawable.dailybonus500); break;
		default:
			break;
		}
	}

	@Override
	public void show() {
		// Added as not focusable so that showing it keeps the activity's system bars hidden. Focus
		// is restored right after, and the immersive flags are applied to this window.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		super.show();
		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		MoneyApp.hideSoftButtons(getWindow().getDecorView());

		dialog.startAnimation(AnimationUtils.loadAnimation(main, R.anim.dialog_appear));
		findViewById(R.id.shining).startAnimation(AnimationUtils.loadAnimation(main, R.anim.rotate_endless));
		
		// 6000 ms after show(), on the calling thread's looper, the animated close begins.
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

	/**
	 * Skips the closing animation, so framework-initiated closes are immediate.
	 */
	@Override
	public void dismiss() {
		immediateDismiss();
	}
	
	/**
	 * Plays dialog_close and calls immediateDismiss() only when it ends.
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
