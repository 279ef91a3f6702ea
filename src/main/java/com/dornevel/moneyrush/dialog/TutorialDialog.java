/*
 * Shows a full-screen, translucent tutorial over MainActivity that moves through three text
 * panels, one per tap of the next button. A counter picks which views are swapped. The third tap
 * tells the activity the tutorial is complete, plays a closing animation and only then removes the
 * window. Ordinary dismissal is disabled, so immediateDismiss is the only way the dialog leaves
 * the screen.
 */
package com.dornevel.moneyrush.dialog;

import android.app.Dialog;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.dornevel.moneyrush.R;
import com.dornevel.moneyrush.activity.MainActivity;
import com.dornevel.moneyrush.app.MoneyApp;

public class TutorialDialog extends Dialog {

	/**
	 * Number of next taps so far. Values 0, 1 and 2 select the step, and larger values match no
	 * branch, so taps during the closing animation only replay the bump.
	 */
	private int counter = 0;
	private View dialog;
	private View text1;
	private View text2;
	private View text3;
	private View title;

	private final MainActivity main;

	public TutorialDialog(MainActivity main) {
		super(main, android.R.style.Theme_Translucent_NoTitleBar);
		this.main = main;
		setContentView(R.layout.tutorial_dialog);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		initControls();
	}

	private void initControls() {
		dialog = findViewById(R.id.dialog);
		text1 = findViewById(R.id.text1);
		text2 = findViewById(R.id.text2);
		text3 = findViewById(R.id.text3);
		title = findViewById(R.id.title);

		findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Animation bump = AnimationUtils.loadAnimation(main, R.anim.dialog_bump);
				dialog.startAnimation(bump);

				if (counter == 0) {
					text1.setVisibility(View.GONE);
					title.setVisibility(View.GONE);
					text2.setVisibility(View.VISIBLE);
				} else if (counter == 1) {
					text2.setVisibility(View.GONE);
					text3.setVisibility(View.VISIBLE);
					((Button) v).setText("START");
				} else if (counter == 2) {
					close();
				}

				counter++;
			}
		});
	}

	@Override
	public void show() {
		// The window is added while not focusable and made focusable right after, so showing it
		// does not take focus at the moment it appears.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		super.show();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		MoneyApp.hideSoftButtons(getWindow().getDecorView());

		dialog.startAnimation(AnimationUtils.loadAnimation(main, R.anim.dialog_appear));
	}

	/**
	 * Back presses and other callers of dismiss() leave the dialog open; close() ends it through
	 * immediateDismiss once its animation has finished.
	 */
	@Override
	public void dismiss() {
		//never dismiss manually
	}

	private void close() {
		main.onTutorialComplete();

		Animation hideAnimation = AnimationUtils.loadAnimation(main, R.anim.dialog_close);
		hideAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				immediateDismiss();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		dialog.startAnimation(hideAnimation);
	}

	public void immediateDismiss() {
		super.dismiss();
	}
}
