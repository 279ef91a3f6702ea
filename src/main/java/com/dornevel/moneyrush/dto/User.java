/*
 * Holds the signed-in player's state. Only the token is persisted, in private shared preferences,
 * and a non-empty token is what counts as authorized.
 */
package com.dornevel.moneyrush.dto;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dornevel.moneyrush.activity.MainActivity;
import com.dornevel.moneyrush.util.PrefConstants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class User {


    public String token;
    public String email;
    /**
     * Boxed, so it stays null until assigned; lobby code unboxes it when comparing levels.
     */
    public Integer level;
    public String name;
    public double balance;
    public List<Integer> boughtAssets = new ArrayList<Integer>();
    public int crystalCount;
    public String id;
    public int currentTurnover;
    public int prevLevelTurnover;
    public int nextLevelTurnover;
    public String avatar;
    public boolean hasPurchases;

	/**
	 * Restores only the token from the prefs. The other fields keep their defaults until set
	 * elsewhere.
	 */
	public User(MainActivity main) {
		SharedPreferences settings = main.getSharedPreferences(PrefConstants.PREFS, Context.MODE_PRIVATE);
		token = settings.getString(PrefConstants.TOKEN, "");
	}

	/**
	 * Reads only name, balance and avatar. The token stays null, so isAuthorized returns false for
	 * users built this way.
	 */
	public User(JSONObject jsonUser) throws JSONException {
		name = jsonUser.getString("name");
        balance = jsonUser.getDouble("balance");
        avatar = jsonUser.getString("avatar");
	}

	public boolean isAuthorized() {
		// isEmpty treats both null and the empty string as no token.
		return !TextUtils.isEmpty(token);
	}

	public void save(MainActivity main) {
        SharedPreferences settings = main.getSharedPreferences(PrefConstants.PREFS, Context.MODE_PRIVATE);
		// commit writes synchronously on the calling thread, so the token is stored when save
		// returns.
		settings.edit().putString(PrefConstants.TOKEN, token).commit();
	}
}
