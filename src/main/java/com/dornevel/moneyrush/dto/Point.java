/*
 * Holds one price sample for an asset, either parsed from a JSON message or generated as a fixed
 * test series.
 */
package com.dornevel.moneyrush.dto;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Point {
	public double value;
	public int assetId;
	public String assetName;
	public long time;

	/**
	 * Every key is required; a missing one makes the matching get call throw JSONException.
	 */
	public static Point json2point(JSONObject msg) throws JSONException {
		Point point = new Point();
		point.value = msg.getDouble("value");
		point.assetName = msg.getString("assetName");
		point.assetId = msg.getInt("assetId");
		point.time = msg.getLong("time");
		return point;
	}

	public static List<Point> getTestPoint() {
		List<Point> list = new ArrayList<Point>();

		int[] values = { 1, 3, 5, 2, 4, 1, 5, 3, 4, 1, 2, 5, 2, 7 };

		long time = System.currentTimeMillis() / 1000;
		for (int i = 0; i < values.length; i++) {
			Point point = new Point();
			point.value = values[i];
			point.assetId = 1;
			point.assetName = "EUR/JPY";
			// Point i is placed i*10000 after the start value; for example, i = 3 gives start +
			// 30000.
			point.time = time + i * 10 * 1000;

			list.add(point);
		}

		return list;
	}
}
