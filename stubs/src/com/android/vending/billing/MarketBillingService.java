// Stand-in for Google Play's in-app billing service (the store's side of a purchase).
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers billing requests as the store would. A purchase is cancelled by the user (unpaid)
 * unless a test called markPaid for its product first; one mark pays one purchase.
 */
public class MarketBillingService extends Service {
	private static final String TAG = "MarketBillingService";

	public static final String ACTION_BIND = "com.android.vending.billing.MarketBillingService.BIND";
	public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

	// Request bundle keys and methods
	public static final String BILLING_REQUEST = "BILLING_REQUEST";
	public static final String CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
	public static final String REQUEST_PURCHASE = "REQUEST_PURCHASE";
	public static final String PACKAGE_NAME = "PACKAGE_NAME";
	public static final String ITEM_ID = "ITEM_ID";
	public static final String DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";

	// Response bundle keys
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String REQUEST_ID = "REQUEST_ID";

	// Broadcast extras
	public static final String EXTRA_REQUEST_ID = "request_id";
	public static final String EXTRA_RESPONSE_CODE = "response_code";
	public static final String EXTRA_SIGNED_DATA = "inapp_signed_data";
	public static final String EXTRA_SIGNATURE = "inapp_signature";

	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_DEVELOPER_ERROR = 5;

	private static final ArrayList<String> sPaid = new ArrayList<String>();
	private static long sNextRequestId = 1;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final IMarketBillingService.Stub mBinder = new IMarketBillingService.Stub() {
		@Override
		public Bundle sendBillingRequest(Bundle request) {
			return handleRequest(request);
		}
	};

	/** Test hook: the next purchase of productId is paid. */
	public static synchronized void markPaid(String productId) {
		sPaid.add(productId);
	}

	private static synchronized boolean takePaid(String productId) {
		return sPaid.remove(productId);
	}

	private static synchronized long nextRequestId() {
		return sNextRequestId++;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Unlike Google Play's billing service, a REQUEST_PURCHASE answer here carries no
	 * PURCHASE_INTENT to launch checkout. Other methods, such as GET_PURCHASE_INFORMATION or
	 * RESTORE_TRANSACTIONS, get RESULT_DEVELOPER_ERROR.
	 */
	private Bundle handleRequest(Bundle request) {
		String method = request.getString(BILLING_REQUEST);
		Log.i(TAG, "request: " + method);
		Bundle response = new Bundle();
		if (CHECK_BILLING_SUPPORTED.equals(method)) {
			response.putInt(RESPONSE_CODE, RESULT_OK);
		} else if (REQUEST_PURCHASE.equals(method)) {
			final String packageName = request.getString(PACKAGE_NAME);
			final String productId = request.getString(ITEM_ID);
			final String payload = request.getString(DEVELOPER_PAYLOAD);
			final long requestId = nextRequestId();
			final boolean paid = takePaid(productId);
			// The checkout answers later, as the store's would.
			mHandler.post(new Runnable() {
				public void run() {
					sendResponseCode(packageName, requestId, paid ? RESULT_OK : RESULT_USER_CANCELED);
					if (paid) {
						sendPurchaseStateChanged(packageName, requestId, productId, payload);
					}
				}
			});
			response.putInt(RESPONSE_CODE, RESULT_OK);
			response.putLong(REQUEST_ID, requestId);
		} else {
			response.putInt(RESPONSE_CODE, RESULT_DEVELOPER_ERROR);
		}
		return response;
	}

	private void sendResponseCode(String packageName, long requestId, int responseCode) {
		Intent intent = new Intent(ACTION_RESPONSE_CODE);
		intent.setPackage(packageName);
		intent.putExtra(EXTRA_REQUEST_ID, requestId);
		intent.putExtra(EXTRA_RESPONSE_CODE, responseCode);
		sendBroadcast(intent);
	}

	/**
	 * Unlike the store, this sends no IN_APP_NOTIFY first and waits for no nonce request. Its
	 * signature is a Base64 SHA-256 digest of the data rather than an RSA signature.
	 */
	private void sendPurchaseStateChanged(String packageName, long requestId, String productId,
			String payload) {
		try {
			long purchaseTime = System.currentTimeMillis();
			JSONObject order = new JSONObject();
			order.put("orderId", requestId + "." + purchaseTime);
			order.put("productId", productId);
			order.put("purchaseState", 0);
			order.put("purchaseTime", purchaseTime);
			order.put("developerPayload", payload);
			JSONObject data = new JSONObject();
			data.put("orders", new JSONArray().put(order));
			String signedData = data.toString();
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(signedData.getBytes("UTF-8"));

			Intent intent = new Intent(ACTION_PURCHASE_STATE_CHANGED);
			intent.setPackage(packageName);
			intent.putExtra(EXTRA_SIGNED_DATA, signedData);
			intent.putExtra(EXTRA_SIGNATURE, Base64.encodeToString(digest, Base64.NO_WRAP));
			sendBroadcast(intent);
		} catch (Exception e) {
			Log.e(TAG, "purchase state not sent", e);
		}
	}
}
