/*
 * Keeps one static observer slot and forwards billing answers to it. Each method is synchronized
 * on the class, so a register or unregister never runs during a delivery. Delivery only posts to
 * the observer's Handler, so the callbacks themselves run later on that Handler's thread.
 */
package com.pelnedor.android.billing.google;

import android.util.Log;

/**
 * Hands billing answers to the registered observer, if any. Answers that arrive while no
 * observer is registered are dropped.
 */
public class ResponseHandler {
	private static final String TAG = "ResponseHandler";

	/**
	 * Holds at most one observer; register replaces whichever observer was there before.
	 */
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	/**
	 * Clears the slot whichever observer is passed in.
	 */
	public static synchronized void unregister(PurchaseObserver observer) {
		sPurchaseObserver = null;
	}

	public static synchronized void checkBillingSupportedResponse(boolean supported, String type) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.postBillingSupported(supported, type);
		}
	}

	public static synchronized void responseCodeReceived(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.postRequestPurchaseResponse(request, responseCode);
		}
	}

	public static synchronized void purchaseResponse(Consts.PurchaseState purchaseState,
			String productId, String orderId, long purchaseTime, String developerPayload) {
		// The purchase is logged even when no observer is registered.
		Log.i(TAG, "purchase " + orderId + ": " + productId + " " + purchaseState);
		if (sPurchaseObserver != null) {
			// Every order is reported with quantity 1.
			sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, 1, purchaseTime,
					developerPayload);
		}
	}
}
