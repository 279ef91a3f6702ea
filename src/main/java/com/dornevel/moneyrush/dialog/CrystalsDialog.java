/*
 * Offers five crystal packs for purchase. The constructor does all the setup: it shows the current
 * crystal count, schedules a pop-in scale animation and wires each pack image to
 * MainActivity.buyProduct with its crystal product ID. Closing from the quit button or from a
 * successful purchase goes through the overridden dismiss(), which shrinks the layout and reaches
 * Dialog.dismiss() only after that animation ends. show() only adds the immersive window handling.
 */
package com.dornevel.moneyrush.dialog;

import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.dornevel.moneyrush.R;
import com.dornevel.moneyrush.activity.BillingActivity;
import com.dornevel.moneyrush.activity.MainActivity;
import com.dornevel.moneyrush.app.MoneyApp;

public class CrystalsDialog extends Dialog {

	private final MainActivity main;

	public CrystalsDialog(MainActivity main) {
		super(main, android.R.style.Theme_Translucent_NoTitleBar);
		this.main = main;
		setContentView(R.layout.crystals_dialog);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		initControls();
	}

	private void initControls() {
		final View layout = findViewById(R.id.mainLayout);

		// Scales both axes from 0 to 1 around the layout's centre (0.5 of its own width and
		// height) over 400 ms. The overshoot interpolator briefly passes full size before it
		// settles.
		final Animation animation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		animation.setDuration(400);
		animation.setInterpolator(new OvershootInterpolator());
		// Posted to the main-thread queue instead of started here, so it runs after the
		// constructor has returned rather than while the dialog is still being built.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				layout.startAnimation(animation);
			}
		});

		((TextView) findViewById(R.id.balance)).setText("" + main.user.crystalCount);

		// Uses the animated dismiss() below, not an immediate close.
		findViewById(R.id.quit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		final ImageView tiny = (ImageView) findViewById(R.id.tiny);
		final ImageView small = (ImageView) findViewById(R.id.small);
		final ImageView medium = (ImageView) findViewById(R.id.medium);
		final ImageView large = (ImageView) findViewById(R.id.large);
		final ImageView mega = (ImageView) findViewById(R.id.mega);

		tiny.setImageResource(R.drawable.tiny_crystal_pack_1x);
		small.setImageResource(R.drawable.small_crystal_pack_1x);
		medium.setImageResource(R.drawable.medium_crystal_pack_1x);
		large.setImageResource(R.drawable.large_crystal_pack_1x);
		mega.setImageResource(R.drawable.mega_crystal_pack_1x);
		
		// One callback is shared by all five packs. When main calls onSuccess, the store closes
		// with its shrink animation.
		final BillingActivity.PurchaseCallback purchaseCallback = new BillingActivity.PurchaseCallback() {
			@Override
			public void onSuccess() {
				dismiss();
			}
		};

		// Packs map in order, from tiny to SKU_CRYSTALS_1 up to mega to SKU_CRYSTALS_5.
		tiny.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				main.buyProduct(MoneyApp.SKU_CRYSTALS_1, purchaseCallback);
			}
		});

		small.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				main.buyProduct(MoneyApp.SKU_CRYSTALS_2, purchaseCallback);
			}
		});

		medium.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				main.buyProduct(MoneyApp.SKU_CRYSTALS_3, purchaseCallback);
			}
		});

		large.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				main.buyProduct(MoneyApp.SKU_CRYSTALS_4, purchaseCallback);
			}
		});

		mega.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				main.buyProduct(MoneyApp.SKU_CRYSTALS_5, purchaseCallback);
			}
		});

	}

	@Override
	public void show() {
		// Not focusable while being added, so the hidden system bars stay hidden. The flag is
		// cleared once the dialog is showing.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		super.show();
		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		MoneyApp.hideSoftButtons(getWindow().getDecorView());
	}

	@Override
	public void dismiss() {
		final View layout = findViewById(R.id.mainLayout);
		
		// The reverse of the opening animation: scales from 1 to 0 around the centre in 300 ms.
		// The anticipate interpolator first grows slightly before it shrinks.
		final Animation animation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(300);
		animation.setInterpolator(new AnticipateInterpolator());
		// Dialog.dismiss() runs only when the shrink finishes, so the dialog stays on screen for
		// the 300 ms it takes.
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				reallyDismiss();
			}
		});
		layout.startAnimation(animation);
	}
	
	/**
	 * The only path in this class to Dialog.dismiss(), since the public dismiss() is replaced by
	 * the animation.
	 */
	private void reallyDismiss() {
		super.dismiss();
	}

}
