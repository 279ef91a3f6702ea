/*
 * Holds one placed option and its outcome, built either empty or from a JSON object in which every
 * key is optional.
 */
package com.dornevel.moneyrush.dto;

import org.json.JSONException;
import org.json.JSONObject;

public class Bet {

	/**
	 * Values of status; a missing status key parses to 0, which reads as IN_PROGRESS.
	 */
	public static final int IN_PROGRESS = 0;
	public static final int WIN = 1;
	public static final int DRAW = 2;
	public static final int LOOSE = 3;

	public Double amount;
	public Double resultAmount;
	public Boolean isPut;
	public Integer status;
	public Long strikeTime;
	public Double expirationRate;
	public Long expirationTime;
	public Double strikeRate;
	public Long assetId;

	public Bet() {

	}

	/**
	 * Absent keys become 0 or false instead of throwing, so a partial object still yields a Bet.
	 */
	public Bet(JSONObject jsonBet) throws JSONException {
		amount = jsonBet.optDouble("amount", 0);
		resultAmount = jsonBet.optDouble("resultAmount", 0);
		isPut = jsonBet.optBoolean("isPut", false);
		status = jsonBet.optInt("status", 0);
		strikeTime = jsonBet.optLong("strikeTime", 0);
		expirationRate = jsonBet.optDouble("expirationRate", 0);
		expirationTime = jsonBet.optLong("expirationTime", 0);
		strikeRate = jsonBet.optDouble("strikeRate", 0);
		assetId = jsonBet.optLong("assetId", 0);
	}

}
