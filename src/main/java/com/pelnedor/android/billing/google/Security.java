/*
 * Checks store-signed purchase data with the game server. verifyPurchase blocks on an HTTP POST
 * that sends the signed data, the signature, the user's UUID and the app version. Only a reply
 * with error_code 0 counts as success. The orders are then read from signedData itself, not from
 * the server's reply. setActivity must be called first, and GameProperties must already be loaded,
 * since both are read here.
 */
package com.pelnedor.android.billing.google;

import android.app.Activity;
import android.util.Log;

import com.pelnedor.android.util.GameProperties;
import com.pelnedor.android.util.HTTPRequest;
import com.pelnedor.android.util.UserID;
import com.pelnedor.android.util.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verifies the store's signed purchase data with the game server, which also grants the
 * purchased products. Call verifyPurchase off the UI thread.
 */
public class Security {
	private static final String TAG = "Security";

	/**
	 * Supplies the application context for UserID and the Context for HTTPRequest.
	 */
	private static Activity sActivity;

	public static class VerifiedPurchase {
		public Consts.PurchaseState purchaseState;
		public String productId;
		public String orderId;
		public long purchaseTime;
		public String developerPayload;
	}

	public static void setActivity(Activity activity) {
		sActivity = activity;
	}

	/**
	 * Returns the orders of signedData when the game server accepts it, else null.
	 */
	public static ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature) {
		// Uses the no-argument getInstance, so GameProperties must already be loaded by its
		// Context version.
		final String serverURL = GameProperties.getInstance().getProperty("game.url");
		final String appVersion = GameProperties.getInstance().getProperty("game.app.version");
		// The path is appended directly, so game.url must end in '/'. For example, a game.url
		// ending in "/api/" gives "/api/purchase/google/purchase".
		final String purchaseURL = serverURL + "purchase/google/purchase";
		final String gameUserId = UserID.getUUID(sActivity.getApplicationContext());

		final String urlParams = "signed_data=" + Util.urlEncode(signedData) +
			"&signature=" + Util.urlEncode(signature) +
			"&social_id=" + Util.urlEncode(gameUserId) +
			"&app_version=" + appVersion;

		HTTPRequest httpRequest = new HTTPRequest(sActivity);
		String jsonString = httpRequest.post(purchaseURL, urlParams);
		if (jsonString == null) {
			Log.e(TAG, "no response from the game server");
			return null;
		}

		Log.i(TAG, "JSON response: " + jsonString);
		try {
			JSONObject jObject = new JSONObject(jsonString);
			// A missing error_code counts as -1, so only an explicit 0 is accepted.
			if (jObject.optInt("error_code", -1) != 0) {
				Log.e(TAG, jObject.optString("message"));
				return null;
			}

			ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
			// Bad JSON in signedData throws JSONException, and the catch then returns null for the
			// whole batch.
			JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
			// With no "orders" array the result is an empty list, not null, so the caller reports
			// nothing.
			int numOrders = (orders == null) ? 0 : orders.length();
			for (int i = 0; i < numOrders; ++i) {
				JSONObject order = orders.getJSONObject(i);
				VerifiedPurchase p = new VerifiedPurchase();
				// An unknown state number reads as CANCELED.
				p.purchaseState = Consts.PurchaseState.valueOf(order.getInt("purchaseState"));
				// purchaseState, productId and purchaseTime are required: if one is missing,
				// getInt, getString or getLong throws and the whole batch returns null. orderId
				// defaults to "" and developerPayload to null.
				p.productId = order.getString("productId");
				p.orderId = order.optString("orderId", "");
				p.purchaseTime = order.getLong("purchaseTime");
				p.developerPayload = order.optString("developerPayload", null);
				purchases.add(p);
			}
			return purchases;
		} catch (JSONException e) {
			Log.e(TAG, "invalid JSON", e);
			return null;
		}
	}
}
