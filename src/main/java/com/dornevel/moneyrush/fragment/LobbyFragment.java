/*
 * Builds the lobby screen: a two-page pager of asset tiles, a leaderboard panel, the crystal
 * balance, and buttons for leaderboards, achievements and buying crystals. Tile pages are built
 * from MainActivity's asset list and user, and notifyAssets rebuilds them when that data changes.
 * Each tile is either locked, which offers a crystal purchase, or open, which leads to the trade
 * room and shows a spinning highlight. Resuming the fragment keeps menu music playing.
 */
package com.dornevel.moneyrush.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.dornevel.moneyrush.R;
import com.dornevel.moneyrush.adapter.SimplePagerAdapter;
import com.dornevel.moneyrush.api.BuyAssetRequest;
import com.dornevel.moneyrush.dialog.CrystalsDialog;
import com.dornevel.moneyrush.dialog.YesNoDialog;
import com.dornevel.moneyrush.dto.Asset;
import com.dornevel.moneyrush.dto.User;

import java.util.ArrayList;
import java.util.List;

public class LobbyFragment extends BrokerFragment {

	/**
	 * Tag compared with the activity's current music to decide whether to resume the player or
	 * switch tracks.
	 */
	public static final String music = "MENU";

	private SimplePagerAdapter adapter;
	private ViewPager assetGrid;
	private LeaderboardView leaderboard;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.lobby_fragment, container, false);

		initControls();

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Coming back from a screen with its own track switches to the menu track, while coming
		// back to the same track only resumes the player.
		if (getMain().getMusic().equals(LobbyFragment.music)) {
			getMain().player.start();
		} else {
			getMain().playMenuMusic();
		}
	}

	private void initControls() {
		assetGrid = (ViewPager) view.findViewById(R.id.assetGrid);
		adapter = new SimplePagerAdapter(createPages());
		assetGrid.setAdapter(adapter);

		leaderboard = (LeaderboardView) view.findViewById(R.id.leaderboard);

		view.findViewById(R.id.top100).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getMain().openLeaderBoards();
			}
		});

		view.findViewById(R.id.achievements).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getMain().openAchievements();
			}
		});

		view.findViewById(R.id.moreCrystals).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new CrystalsDialog(getMain()).show();
                getMain().sounds.play(getMain().sounds.PURCHASE);
			}
		});

		checkCrystals();
	}

	/**
	 * Reads the count from MainActivity's user on every call, so calling it again shows the latest
	 * value.
	 */
	public void checkCrystals() {
		((TextView) view.findViewById(R.id.crystalBalance)).setText(getMain().user.crystalCount + "");
	}

	public void onLeaderboardLoaded(List<User> users) {
		leaderboard.onLeaderboardLoaded(users);
	}

	/**
	 * Replaces the adapter with freshly built pages so that tiles and lock state match the current
	 * assets and user; old pages are not reused.
	 */
	public void notifyAssets() {
		assetGrid.setAdapter(new SimplePagerAdapter(createPages()));
	}

	public List<View> createPages() {
		List<View> pages = new ArrayList<View>();
		pages.add(createFirstPage());
		pages.add(createSecondPage());
		return pages;
	}

	/**
	 * Fills the eight tiles with assets 0 to 7. Once the list is non-empty it must hold at least 8
	 * entries, or get throws IndexOutOfBoundsException. An empty list leaves the inflated tiles
	 * untouched.
	 */
	public View createFirstPage() {

		final View page = LayoutInflater.from(getMain()).inflate(R.layout.asset_grid, null);

		if (!getMain().assets.isEmpty()) {
			initAsset(page, R.id.asset1, getMain().assets.get(0));
			initAsset(page, R.id.asset2, getMain().assets.get(1));
            initAsset(page, R.id.asset3, getMain().assets.get(2));
            initAsset(page, R.id.asset4, getMain().assets.get(3));
            initAsset(page, R.id.asset5, getMain().assets.get(4));
            initAsset(page, R.id.asset6, getMain().assets.get(5));
            initAsset(page, R.id.asset7, getMain().assets.get(6));
            initAsset(page, R.id.asset8, getMain().assets.get(7));
		}

		return page;
	}

	/**
	 * Works like the first page but uses assets 8 to 15, so a non-empty list needs at least 16
	 * entries.
	 */
	public View createSecondPage() {

		final View page = LayoutInflater.from(getMain()).inflate(R.layout.asset_grid, null);

		if (!getMain().assets.isEmpty()) {
			initAsset(page, R.id.asset1, getMain().assets.get(8));
			initAsset(page, R.id.asset2, getMain().assets.get(9));
            initAsset(page, R.id.asset3, getMain().assets.get(10));
            initAsset(page, R.id.asset4, getMain().assets.get(11));
            initAsset(page, R.id.asset5, getMain().assets.get(12));
            initAsset(page, R.id.asset6, getMain().assets.get(13));
            initAsset(page, R.id.asset7, getMain().assets.get(14));
            initAsset(page, R.id.asset8, getMain().assets.get(15));
		}

		return page;
	}

	private void initAsset(final View page, final int resAssetId, final Asset asset) {

		final ImageView back = (ImageView) page.findViewById(resAssetId).findViewById(R.id.background);
		TextView lvl = (TextView) page.findViewById(resAssetId).findViewById(R.id.lvl);
		final View lock = page.findViewById(resAssetId).findViewById(R.id.lock);
		final View unlock = page.findViewById(resAssetId).findViewById(R.id.unlockButton);
		TextView cost = (TextView) page.findViewById(resAssetId).findViewById(R.id.cost);
		final View click = page.findViewById(resAssetId).findViewById(R.id.click);
		final View shining = page.findViewById(resAssetId).findViewById(R.id.shining);

		back.setImageResource(asset.getDrawable());
		lvl.setText("Level " + asset.minLevel);
		cost.setText("get for " + asset.crystalCount);

		// A tile is locked only when the asset needs a higher level than the user has and its id
		// is not in boughtAssets. For example, minLevel 5, level 3 and not bought gives a lock.
		// user.level is unboxed here, so it must be set before pages are built.
		if ((asset.minLevel > getMain().user.level) && !(getMain().user.boughtAssets.contains(asset.id))) {
			click.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Crystals are checked at tap time, so a balance that has grown since the page
					// was built counts. Too few crystals opens the crystal dialog instead.
					if (getMain().user.crystalCount >= asset.crystalCount) {

						new YesNoDialog(getMain(), "This asset is locked!", "Do you want to unlock this asset for " + asset.crystalCount + " crystals?", new YesNoDialog.YesNoListener() {

							@Override
							public void yes() {
								new BuyAssetRequest().perform(getMain(), asset.id, getMain().user.token);
							}

							@Override
							public void no() {
							}
						}).show();
					} else {
						new CrystalsDialog(getMain()).show();
					}
				}
			});
			lock.setVisibility(View.VISIBLE);
			unlock.setVisibility(View.VISIBLE);
			shining.setVisibility(View.INVISIBLE);
		} else {
			click.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getMain().openTradeRoom(asset);
				}
			});
			lock.setVisibility(View.GONE);
			unlock.setVisibility(View.GONE);
			shining.setVisibility(View.VISIBLE);

			// Rotates about the view's centre from 0 to 358 degrees over 2.3 s at a steady speed,
			// restarting without end.
			final RotateAnimation rotate = new RotateAnimation(0.0f, 358.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rotate.setDuration(2300);
			rotate.setInterpolator(new LinearInterpolator());
			rotate.setRepeatCount(Animation.INFINITE);
			rotate.setRepeatMode(Animation.RESTART);

			// Posted to the current thread's queue so the animation starts after this setup pass
			// finishes rather than during inflation.
			new Handler().post(new Runnable() {

				@Override
				public void run() {
					shining.startAnimation(rotate);
				}
			});
		}
	}
}
