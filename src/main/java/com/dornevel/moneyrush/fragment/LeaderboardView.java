/*
 * Custom layout that inflates the leaderboard list into itself and fills it when a user list
 * arrives.
 */
package com.dornevel.moneyrush.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dornevel.moneyrush.R;
import com.dornevel.moneyrush.activity.MainActivity;
import com.dornevel.moneyrush.adapter.FameAdapter;
import com.dornevel.moneyrush.dto.User;

import java.util.List;

public class LeaderboardView extends LinearLayout {
	
	private MainActivity main;
	private FameAdapter adapter;
	private ListView listView;

	public LeaderboardView(Context context) {
		this(context, null);
	}

	public LeaderboardView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Both shorter constructors chain here. The context is cast to MainActivity, so the view can
	 * only be inflated inside that activity.
	 */
	public LeaderboardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		this.main = (MainActivity) context;
		
		LayoutInflater.from(getContext()).inflate(R.layout.leaderboard, this, true);
		initControls();
	}

	public void onLeaderboardLoaded(List<User> users) {
		// Each load replaces any previous adapter with a fresh one.
		adapter = new FameAdapter(main, users);
		listView.setAdapter(adapter);
	}

	private void initControls() {
		listView = (ListView) findViewById(R.id.fameListView);
	}
}
