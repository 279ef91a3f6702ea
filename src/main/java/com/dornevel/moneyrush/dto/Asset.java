/*
 * Holds one tradable asset parsed from a JSON object and maps its id to the background drawable
 * used on lobby tiles and in the trade room. The amounts array is the ladder of bet sizes that the
 * trade screen steps through by index.
 */
package com.dornevel.moneyrush.dto;

import com.dornevel.moneyrush.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Asset {

	public int id;
	public String name;
	public int minLevel;
	public int crystalCount;
	public int yield;
	public int optionDuration;
	public int[] amounts;
	public String background;

	public Asset(JSONObject jsonAsset) throws JSONException {
		id = jsonAsset.getInt("id");
		name = jsonAsset.getString("name");
		minLevel = jsonAsset.getInt("minLevel");
		crystalCount = jsonAsset.getInt("crystalCount");
		yield = jsonAsset.getInt("yield");
		optionDuration = jsonAsset.getInt("optionDuration");

		// amounts is read as text and parsed again as a JSON array. Its order is kept, which
		// matters because the more and less buttons move along it by index.
		JSONArray amountsJson = new JSONArray(jsonAsset.getString("amounts"));
		amounts = new int[amountsJson.length()];
		for (int i = 0; i < amountsJson.length(); i++) {
			amounts[i] = amountsJson.getInt(i);
		}
	}

	/**
	 * Ids 1 to 16 each pick their own drawable; any other id keeps the default, which is the same
	 * image as id 1.
	 */
	public int getDrawable() {
		int background = R.drawable.eurusd;
		switch (id) {
		case 1:
			background = R.drawable.eurusd;
			break;
		case 2:
			background = R.drawable.usdgbp;
			break;
		case 3:
			background = R.drawable.eurgbp;
			break;
		case 4:
			background = R.drawable.usdchf;
			break;
		case 5:
			background = R.drawable.usdcad;
			break;
		case 6:
			background = R.drawable.usdjpy;
			break;
		case 7:
			background = R.drawable.audcad;
			break;
		case 8:
			background = R.drawable.gold;
			break;
		case 9:
			background = R.drawable.oil;
			break;
		case 10:
			background = R.drawable.boa;
			break;
		case 11:
			background = R.drawable.facebook;
			break;
		case 12:
			background = R.drawable.twitter;
			break;
		case 13:
			background = R.drawable.sp500;
			break;
		case 14:
			background = R.drawable.nasdaq;
			break;
		case 15:
			background = R.drawable.google;
			break;
		case 16:
			background = R.drawable.apple;
			break;
		}
		return background;
	}
}
