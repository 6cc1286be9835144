/*
 * Records marketing events through EventTracker, using a lazily created shared instance.
 */
package com.pelnedor.android.monsterparadise;

import java.util.HashMap;
import java.util.Map;

/**
 * Marketing events (purchases, tutorial completion), sent through EventTracker.
 */
public class MarketingTracker {
	private static final String TRACK_PURCHASE = "Marketing_Purchase";
	private static final String TRACK_TUTORIAL_COMPLETION = "Tutorial_Completed";

	/**
	 * Created on the first getInstance call; getInstance is synchronized, so only one instance is
	 * ever made.
	 */
	private static MarketingTracker sInstance = null;

	public static synchronized MarketingTracker getInstance() {
		if (sInstance == null) {
			sInstance = new MarketingTracker();
		}
		return sInstance;
	}

	/**
	 * Each purchase is sent twice: once as a generic event with these five properties, and once
	 * through trackPurchase with sku, orderId and price. Null arguments are put into the map as
	 * they are.
	 */
	public void trackPurchase(String orderId, String packageName, String sku, String price, String currency) {
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("order_id", orderId);
		properties.put("package_name", packageName);
		properties.put("sku", sku);
		properties.put("price", price);
		properties.put("currency", currency);
		EventTracker.getInstance().track(TRACK_PURCHASE, properties);
		EventTracker.getInstance().trackPurchase(sku, orderId, price);
	}

	public void trackTutorialCompletion() {
		// Sent as a named event with no properties.
		EventTracker.getInstance().track(TRACK_TUTORIAL_COMPLETION);
	}
}
