/*
 * Base for screens hosted by MainActivity, holding their root view and a typed activity accessor.
 */
package com.dornevel.moneyrush.fragment;

import android.support.v4.app.Fragment;
import android.view.View;

import com.dornevel.moneyrush.activity.MainActivity;

public abstract class BrokerFragment extends Fragment {
	protected View view;

	public MainActivity getMain() {
		return (MainActivity) getActivity();
	}
}
