/*
 * Fills the leaderboard list from a list of users held by reference, so later changes to that list
 * show up on the next redraw. Each row is inflated from fame_row only when no recycled view is
 * passed in, and is reused otherwise. The place shown is the position plus one, so the first user
 * is shown as 1.
 */
package com.dornevel.moneyrush.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dornevel.moneyrush.R;
import com.dornevel.moneyrush.activity.MainActivity;
import com.dornevel.moneyrush.dto.User;

import java.util.List;

/**
 * Leaderboard rows: place, name and the balance rounded to whole dollars.
 */
public class FameAdapter extends BaseAdapter {

	private final MainActivity main;
	private final List<User> users;

	public FameAdapter(MainActivity main, List<User> users) {
		this.main = main;
		this.users = users;
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public User getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes when the list order changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			// The parent is passed for its layout params only; false leaves attaching to the list
			// view.
			row = LayoutInflater.from(main).inflate(R.layout.fame_row, parent, false);
		}
		// The balance is rounded half up, so 1199.5 is shown as "$1200".
		User user = getItem(position);
		((TextView) row.findViewById(R.id.place)).setText((position + 1) + "");
		((TextView) row.findViewById(R.id.name)).setText(user.name);
		((TextView) row.findViewById(R.id.balance)).setText("$" + Math.round(user.balance));
		return row;
	}
}
