/*
 * Offers six coin packs for purchase. The constructor shows the rounded balance, schedules a
 * pop-in scale animation, picks one of two artwork sets depending on whether the user has bought
 * before, and wires each pack to MainActivity.buyProduct with its coin product ID. The quit button
 * and a successful purchase both close through the overridden dismiss(), which shrinks the layout
 * and calls Dialog.dismiss() only when that animation ends. show() only adds the immersive window
 * handling.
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

public class MoneyDialog extends Dialog {

	private final MainActivity main;

	public MoneyDialog(MainActivity main) {
		super(main, android.R.style.Theme_Translucent_NoTitleBar);
		this.main = main;
		setContentView(R.layout.money_dialog);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		initControls();
	}

	private void initControls() {
		final View layout = findViewById(R.id.mainLayout);

		// Grows the layout from 0 to full size around its centre over 400 ms. The overshoot
		// interpolator briefly goes past full size before it settles.
		final Animation animation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		animation.setDuration(400);
		animation.setInterpolator(new OvershootInterpolator());
		// Deferred to a later main-thread message rather than started in the constructor, before
		// the dialog is shown.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				layout.startAnimation(animation);
			}
		});

		((TextView) findViewById(R.id.balance)).setText("$"
				+ Math.round(main.user.balance));

		// Closes with the shrink animation from dismiss() below.
		findViewById(R.id.quit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		final ImageView tiny = (ImageView) findViewById(R.id.tiny);
		final ImageView small = (ImageView) findViewById(R.id.small);
		final ImageView medium = (ImageView) findViewById(R.id.medium);
		final ImageView popular = (ImageView) findViewById(R.id.popular);
		final ImageView large = (ImageView) findViewById(R.id.large);
		final ImageView best = (ImageView) findViewById(R.id.best);

		// Only the artwork differs between users with and without earlier purchases: _1x images if
		// they have bought before, _2x images otherwise. The product IDs each button sends stay
		// the same.
		if (main.user.hasPurchases) {
			tiny.setImageResource(R.drawable.tiny_coin_pack_1x);
			small.setImageResource(R.drawable.small_coin_pack_1x);
			medium.setImageResource(R.drawable.medium_coin_pack_1x);
			popular.setImageResource(R.drawable.most_popular_coin_pack_1x);
			large.setImageResource(R.drawable.large_coin_pack_1x);
			best.setImageResource(R.drawable.best_value_coin_pack_1x);
		} else {
			tiny.setImageResource(R.drawable.tiny_coin_pack_2x);
			small.setImageResource(R.drawable.small_coin_pack_2x);
			medium.setImageResource(R.drawable.medium_coin_pack_2x);
			popular.setImageResource(R.drawable.most_popular_coin_pack_2x);
			large.setImageResource(R.drawable.large_coin_pack_2x);
			best.setImageResource(R.drawable.best_value_coin_pack_2x);
		}
		
		// One callback serves all six packs. When main calls onSuccess, the dialog closes with its
		// shrink animation.
		final BillingActivity.PurchaseCallback purchaseCallback = new BillingActivity.PurchaseCallback() {
			@Override
			public void onSuccess() {
				dismiss();
			}
		};

		// Buttons map to products as tiny SKU_7500, small SKU_11000, medium SKU_20000, popular
		// SKU_42000, large SKU_90000 and best SKU_270000. This is not the order in which MoneyApp
		// declares the constants.
		tiny.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				main.buyProduct(MoneyApp.SKU_7500, purchaseCallback);
			}
		});

		small.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				main.buyProduct(MoneyApp.SKU_11000, purchaseCallback);
			}
		});

		medium.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				main.buyProduct(MoneyApp.SKU_20000, purchaseCallback);
			}
		});
		

		popular.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				main.buyProduct(MoneyApp.SKU_42000, purchaseCallback);
			}
		});

		large.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				main.buyProduct(MoneyApp.SKU_90000, purchaseCallback);
			}
		});

		best.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				main.buyProduct(MoneyApp.SKU_270000, purchaseCallback);
			}
		});

	}

	@Override
	public void show() {
		// Showing the window while it is not focusable keeps the activity's system bars hidden.
		// Focus is restored right after, and the dialog's decor view is made immersive.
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
		
		// Shrinks from full size to 0 around the centre in 300 ms. The anticipate interpolator
		// pulls slightly outward first.
		final Animation animation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(300);
		animation.setInterpolator(new AnticipateInterpolator());
		// Dialog.dismiss() is deferred to the animation's end, so the dialog stays visible for
		// those 300 ms.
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
	 * Bypasses the animated override and is the only path in this class to Dialog.dismiss().
	 */
	private void reallyDismiss() {
		super.dismiss();
	}

}
