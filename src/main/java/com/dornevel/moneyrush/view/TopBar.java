/*
 * Inflates the top bar layout and wires its buttons to the hosting MainActivity: lobby and back
 * call onBackPressed, buy opens MoneyDialog with the purchase sound, and leaderboards opens the
 * leaderboards. showProfile copies the balance, level and level progress from the activity's user
 * into the views. showScreen toggles which button groups are visible for the lobby, trade room or
 * top-100 screen.
 */
package com.dornevel.moneyrush.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dornevel.moneyrush.R;
import com.dornevel.moneyrush.activity.MainActivity;
import com.dornevel.moneyrush.dialog.MoneyDialog;
import com.dornevel.moneyrush.dto.User;

public class TopBar extends LinearLayout {
	
	private TextView balance;
	private TextView level;
	private ProgressBar levelProgress;
	private View lobby,settings;
	private View all,top100;
	private View back,leaderboards;
	
	private MainActivity main;

	public TopBar(Context context) {
		this(context, null);
	}
	
	public TopBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TopBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The cast requires the bar to sit in a MainActivity; the listeners use its user, sounds
		// and navigation.
		this.main = (MainActivity)context;
		LayoutInflater.from(getContext()).inflate(R.layout.topbar, this, true);
		
		initControls();
	}
	
	private void initControls() {
		// Starts in the trade-room arrangement, with lobby shown and settings hidden, until
		// showScreen is called.
		findViewById(R.id.settings).setVisibility(View.GONE);
		findViewById(R.id.lobby).setVisibility(View.VISIBLE);
		
		balance = (TextView)findViewById(R.id.balance);
		level = (TextView)findViewById(R.id.level);
		levelProgress = (ProgressBar)findViewById(R.id.levelProgress);
		
		lobby = findViewById(R.id.lobby);
		lobby.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				main.onBackPressed();
			}
		});
		
		settings = findViewById(R.id.settings);
		settings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		
		findViewById(R.id.buy).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new MoneyDialog(main).show();
				// The main.sounds field must already be set when this button is clicked.
				main.sounds.play(main.sounds.PURCHASE);
			}
		});
		
		all = findViewById(R.id.all);
		top100 = findViewById(R.id.top100);
		
		back = findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				main.onBackPressed();
			}
		});
		
		leaderboards = findViewById(R.id.leaderboards);
		leaderboards.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				main.openLeaderBoards();
			}
		});
	}
	
	public void showProfile() {
		User user = main.user;
		// Balance is rounded to whole dollars, for example 1234.6 shows as $1235.
		balance.setText("$"+Math.round(user.balance));
		level.setText("Level "+user.level);
		// Progress is the share of the current level's turnover span already reached, for example
		// previous 1000, next 2000 and current 1500 give 500/1000*100 = 50. The float cast keeps
		// the division fractional, and a next level of 0 or less shows a full bar.
		if (user.nextLevelTurnover > 0) {
			levelProgress.setProgress(Math.round(((float)(user.currentTurnover - user.prevLevelTurnover))/(user.nextLevelTurnover - user.prevLevelTurnover)*100f));
		} else {
			levelProgress.setProgress(100);
		}
	}
	
	public void showScreen(MainActivity.Screen screen) {
		switch (screen) {
		case LOBBY:
			all.setVisibility(View.VISIBLE);
			top100.setVisibility(View.GONE);
			
			lobby.setVisibility(View.GONE);
			settings.setVisibility(View.VISIBLE);
			break;
		case TRADEROOM:
			all.setVisibility(View.VISIBLE);
			top100.setVisibility(View.GONE);

			lobby.setVisibility(View.VISIBLE);
			settings.setVisibility(View.GONE);
			break;
		// Only swaps the two groups; lobby and settings keep whatever visibility the previous
		// screen set.
		case TOP100:
			all.setVisibility(View.GONE);
			top100.setVisibility(View.VISIBLE);
			break;
		default:break;
		}
	}
	
}
