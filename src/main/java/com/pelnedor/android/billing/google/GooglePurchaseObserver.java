/*
 * Adapts the in-app billing service to the IAPObserver interface. The constructor hands the
 * activity to Security and to a new BillingService. onStart registers this object with
 * ResponseHandler, clears the support flag and asks the service to check "inapp" support;
 * onBillingSupported then caches the reply. requestPurchase forwards requests only while that flag
 * is true. onStop unregisters the object, and onDestroy tears down and unbinds the service.
 */
package com.pelnedor.android.billing.google;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;

import com.pelnedor.android.iap.IAPObserver;

public class GooglePurchaseObserver extends PurchaseObserver implements
		IAPObserver {
	private static final String TAG = "GooglePurchaseObserver";
	/**
	 * Static, so every instance hands this same handler to the superclass constructor.
	 */
	public static Handler mHandler = new Handler();
	private Activity mActivity;
	private boolean mBillingSupported;
	private BillingService mBillingService;

	public GooglePurchaseObserver(Activity activity) {
		super(activity, mHandler);
		Log.i(TAG, "initialize...");
		mActivity = activity;

		Security.setActivity(mActivity);

		// Initialize our billing service
		mBillingService = new BillingService();
		mBillingService.setContext(mActivity);
		// Stays false until onBillingSupported reports support, so requestPurchase refuses before
		// then.
		mBillingSupported = false;
	}

	@Override
	public void onBillingSupported(boolean supported, String type) {
		Log.i(TAG, "supported: " + supported);
		// A null type is treated as "inapp"; a "subs" reply leaves the cached flag unchanged.
		if (type == null || type.equals("inapp")) {
			// Cache in-app billing support state
			mBillingSupported = supported;
			if (supported) {
				Log.i(TAG, "IN APP BILLING SUPPORTED");
			}
		} else if (type.equals("subs")) {
		}
	}

	@Override
	public void initiateProductDataRequest(final WebView webview) {
	}

	@Override
	public boolean isBillingSupported() {
		return mBillingSupported;
	}

	@Override
	public void onStart() {
		Log.i(TAG, "onStart");
		ResponseHandler.register(GooglePurchaseObserver.this);
		// Cleared on every start so an answer from an earlier session is not reused; a false
		// return from checkBillingSupported is only logged.
		mBillingSupported = false;
		if (mBillingService == null
				|| !mBillingService.checkBillingSupported("inapp")) {
			Log.i(TAG, "billing not supported!");
		}
	}

	@Override
	public void onStop() {
		Log.i(TAG, "onStop");
		// Paired with the register call in onStart, so callbacks stop reaching this object once it
		// is stopped.
		ResponseHandler.unregister(GooglePurchaseObserver.this);
	}

	@Override
	public void onPause() {
		Log.i(TAG, "onPause");
	}

	@Override
	public void onResume() {
		Log.i(TAG, "onResume");
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		// Unbind from the in-app billing service when we're done
		if (mBillingService != null) {
			mBillingService.onDestroy();
			mBillingService.unbind();
		}

	}

	@Override
	public String requestPurchase(String productIdentifier, String itemType,
			String developerPayload) {
		String result = null;
		// Returns null when the service is absent, support is false or unknown, or the service
		// rejects the request; for example, when the service accepts an "inapp" request, "OK" is
		// returned.
		if (mBillingService != null && isBillingSupported()) {
			boolean bResult = mBillingService.requestPurchase(
					productIdentifier, itemType, developerPayload);
			if (bResult) {
				result = "OK";
			}
		}
		return result;
	}

	@Override
	public void onPurchaseStateChange(Consts.PurchaseState purchaseState,
			String itemId, int quantity, long purchaseTime,
			String developerPayload) {
		Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " "
				+ purchaseState);

		if (purchaseState == Consts.PurchaseState.PURCHASED) {
		}
		
	}

	/**
	 * This is called as the response to a purchase request.
	 */
	@Override
	public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode) {
		Log.i(TAG, request.mProductId + ": " + responseCode);
		// Each response code is only logged here; no state changes.
		if (responseCode == Consts.ResponseCode.RESULT_OK) {
			Log.i(TAG, "purchase was successfully sent to server");
		} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
			Log.i(TAG, "user canceled purchase");
		} else {
			Log.i(TAG, "purchase failed");
		}
	}

	@Override
	public void onRestoreTransactionsResponse(
			BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
		if (responseCode == Consts.ResponseCode.RESULT_OK) {
			Log.i(TAG, "completed RestoreTransactions request");
		} else {
			Log.i(TAG, "RestoreTransactions error: " + responseCode);
		}
	}

}
