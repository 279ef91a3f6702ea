/*
 * Runs the trade room for MainActivity's current asset: a live price graph, put and call buttons,
 * and a bet amount taken from the asset's amounts ladder. currentAmount is only ever set through
 * setCurrentAmount, which caps it against the balance; the more, less and all-in buttons move it.
 * The activity feeds the graph through the delegating methods at the end.
 */
package com.dornevel.moneyrush.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.dornevel.moneyrush.R;
import com.dornevel.moneyrush.api.DefaultsRequest;
import com.dornevel.moneyrush.dto.Bet;
import com.dornevel.moneyrush.dto.Point;
import com.dornevel.moneyrush.view.GraphSurfaceView;

import java.util.List;

public class TradeFragment extends BrokerFragment {

    public static final String music = "GAME";

	public GraphSurfaceView graphView;
	private TextView amount;
	private double currentAmount;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root view is inflated once and reused. On later calls it is first detached from its
		// old parent, because a view cannot be added to two parents.
		if (view == null) {
			view = inflater.inflate(R.layout.trade_room, container, false);
			initControls();
			getMain().showProfile();
		} else {
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (getMain().getMusic().equals(TradeFragment.music)) {
			getMain().player.start();
		} else {
			getMain().playGameMusic();
		}
	}

	/**
	 * Returns the step just below the first step the balance can't reach, or the top step if the
	 * balance covers every step; the array needs at least one entry. With amounts [10, 50, 100], a
	 * balance of 70 gives 50, a balance of 5 gives 10, and a balance of 200 gives 100.
	 */
	private double getMaxPossibleBet() {
		int[] amounts = getMain().currentAsset.amounts;
		for (int i = 1; i < amounts.length; i++) {
            if (getMain().user.balance < amounts[i]) {
				return amounts[i - 1];
			}
		}
		return amounts[amounts.length - 1];
	}

	private void initControls() {
		graphView = (GraphSurfaceView) view.findViewById(R.id.graphView);
		amount = (TextView) view.findViewById(R.id.amount);

		setCurrentAmount(getMaxPossibleBet());

		view.findViewById(R.id.put).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// true places a put and false a call, each at the rate the graph currently shows.
				getMain().bet(true, graphView.getCurrentRate(), currentAmount);
                getMain().sounds.play(getMain().sounds.PUT);
			}
		});

		view.findViewById(R.id.call).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getMain().bet(false, graphView.getCurrentRate(), currentAmount);
                getMain().sounds.play(getMain().sounds.CALL);
			}
		});

		updateAllIn();

		view.findViewById(R.id.more).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the amount equals the whole balance (all-in) the tap does nothing.
				if (currentAmount != getMain().user.balance) {
					int[] amounts = getMain().currentAsset.amounts;
					if (currentAmount == 0) {
						setCurrentAmount(amounts[0]);
						return;
					}
					boolean finded = false;
					// Steps to the entry after a match, and the result still goes through the
					// balance cap. With [10, 50, 100] and a balance of 70, 50 steps to 100, which
					// is capped back to 50.
					for (int i = 0; i < amounts.length - 1; i++) {
						if (currentAmount == amounts[i]) {
							setCurrentAmount(amounts[i + 1]);
							finded = true;
							break;
						}
					}
					// An amount that is not on the ladder, such as an earlier all-in value, resets
					// to the highest affordable step.
					if (!finded) {
						setCurrentAmount(getMaxPossibleBet());
					}
				}
			}
		});

		view.findViewById(R.id.less).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				int[] amounts = getMain().currentAsset.amounts;
                // From all-in, the first step down is the highest affordable step, unless the
                // balance already equals that step.
                if ((currentAmount > 0) && (currentAmount == getMain().user.balance) && (getMain().user.balance != getMaxPossibleBet())) {
					setCurrentAmount(getMaxPossibleBet());
					return;
				}

				boolean finded = false;
				for (int i = 1; i < amounts.length; i++) {
					if (currentAmount == amounts[i]) {
						setCurrentAmount(amounts[i - 1]);
						finded = true;
						break;
					}
				}
				if (!finded) {
					setCurrentAmount(amounts[0]);
				}
			}
		});

		((ImageView) view.findViewById(R.id.assetIcon)).setImageResource(getMain().currentAsset.getDrawable());

		final ImageView shining = (ImageView) view.findViewById(R.id.shining);
		TextView yield = (TextView) view.findViewById(R.id.yield);
		yield.setText("+" + getMain().currentAsset.yield + "% | " + getMain().currentAsset.optionDuration + " s");
		final RotateAnimation rotate = new RotateAnimation(0.0f, 358.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(2300);
		rotate.setInterpolator(new LinearInterpolator());
		rotate.setRepeatCount(Animation.INFINITE);
		rotate.setRepeatMode(Animation.RESTART);

		new Handler().post(new Runnable() {

			@Override
			public void run() {
				shining.startAnimation(rotate);
			}
		});

	}

	public void updateAllIn() {
    	// Below ALLIN_MIN_LEVEL the all-in button is disabled and the allinYield label is shown.
    	// Otherwise a tap sets the amount to the whole balance, which passes the cap unchanged,
    	// and shows the splash.
    	if (getMain().user.level < DefaultsRequest.ALLIN_MIN_LEVEL) {
        	view.findViewById(R.id.allin).setEnabled(false);
        	view.setOnClickListener(null);
        	view.findViewById(R.id.allinYield).setVisibility(View.VISIBLE);
        } else {
        	view.findViewById(R.id.allin).setEnabled(true);
        	view.findViewById(R.id.allin).setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				setCurrentAmount(getMain().user.balance);
    				getMain().showAllinSplash();
    			}
    		});
        	view.findViewById(R.id.allinYield).setVisibility(View.GONE);
        }
    }

	private void setCurrentAmount(double newAmount) {
		// Any amount above the balance is replaced by the highest affordable step. The label shows
		// the amount rounded to whole dollars, so 49.6 shows as $50.
		currentAmount = newAmount > getMain().user.balance ? getMaxPossibleBet() : newAmount;
		amount.setText("$" + Math.round(currentAmount));
	}

	/**
	 * Re-applies the cap with the current balance, so an amount that became too large after the
	 * balance dropped is lowered.
	 */
	public void checkCurrentAmount() {
		setCurrentAmount(currentAmount);
	}

	public void addPoint(Point newPoint) {
		graphView.addPoint(newPoint);
	}

	public void initGraph(List<Point> points) {
		graphView.initGraph(points);
	}

	public void notifyActiveBets() {
		graphView.setActiveBets(getMain().activeBets);
	}

	public void onBetFinished(Bet bet) {
		graphView.onBetFinished(bet);
	}
}
