/*
 * Base class for the billing callbacks. ResponseHandler calls the package-private post methods
 * from whatever thread delivers an answer. Each post method wraps the matching abstract callback
 * in a Runnable on mHandler, so callbacks run one at a time on that Handler's thread, in the order
 * they were posted.
 */
package com.pelnedor.android.billing.google;

import android.app.Activity;
import android.os.Handler;

/**
 * Receives billing answers. The post methods may be called from any thread; the callbacks run on
 * the thread of the given Handler (the UI thread).
 */
public abstract class PurchaseObserver {
	/**
	 * Every post method queues its Runnable on this Handler, so its looper decides where the
	 * callbacks run.
	 */
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported, String type);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState,
			String itemId, int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);

	/**
	 * The arguments are final so that the anonymous Runnable can capture them for the later call.
	 */
	void postBillingSupported(final boolean supported, final String type) {
		mHandler.post(new Runnable() {
			public void run() {
				onBillingSupported(supported, type);
			}
		});
	}

	/**
	 * quantity is passed through unchanged; ResponseHandler always sends 1.
	 */
	void postPurchaseStateChange(final Consts.PurchaseState purchaseState, final String itemId,
			final int quantity, final long purchaseTime, final String developerPayload) {
		mHandler.post(new Runnable() {
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime,
						developerPayload);
			}
		});
	}

	/**
	 * The same request object passed to requestPurchase comes back here, so mProductId identifies
	 * the item.
	 */
	void postRequestPurchaseResponse(final BillingService.RequestPurchase request,
			final Consts.ResponseCode responseCode) {
		mHandler.post(new Runnable() {
			public void run() {
				onRequestPurchaseResponse(request, responseCode);
			}
		});
	}
}
