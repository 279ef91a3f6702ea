package com.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the in-app billing helper's inventory: the owned purchases by sku.
 */
public class Inventory {
	public Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();
}
