package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

/**
 * Stand-in for Google Play Games services. Unlocked achievements and each leaderboard's best
 * score are recorded on the device (prefs "games", by id) while the client is connected; the
 * Games screens are plain intents.
 */
public final class Games {

	public static final Api API = new Api();
	public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");
	public static final String PREFS = "games";

	public static String getCurrentAccountName(GoogleApiClient client) {
		return client.getAccount().name;
	}

	private static SharedPreferences records(GoogleApiClient client) {
		return client.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static final class Achievements {

		public static void unlock(GoogleApiClient client, String id) {
			if (client.isConnected()) {
				records(client).edit().putBoolean(id, true).commit();
			}
		}

		public static Intent getAchievementsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
		}
	}

	public static final class Leaderboards {

		public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
			if (client.isConnected() && score > records(client).getLong(leaderboardId, Long.MIN_VALUE)) {
				records(client).edit().putLong(leaderboardId, score).commit();
			}
		}

		public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
		}
	}
}
