/*
 * Shows a full-screen notice whose only control, the buy button, opens a new MoneyDialog on top.
 * This dialog stays open underneath, and it has no timed close or immersive handling of its own.
 */
package com.dornevel.moneyrush.dialog;

import android.app.Dialog;
import android.view.View;
import android.view.WindowManager;

import com.dornevel.moneyrush.R;
import com.dornevel.moneyrush.activity.MainActivity;

public class DrainedBalanceDialog extends Dialog {

	private final MainActivity main;

	public DrainedBalanceDialog(MainActivity main) {
		super(main, android.R.style.Theme_Translucent_NoTitleBar);
		setContentView(R.layout.drained_balance_dialog);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.main = main;
		initControls();
	}

	private void initControls() {
		findViewById(R.id.buy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new MoneyDialog(main).show();
			}
		});
	}

}
