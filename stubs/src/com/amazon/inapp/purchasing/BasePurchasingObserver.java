// Stand-in for the Amazon In-App Purchasing SDK's BasePurchasingObserver: PurchasingManager's answers
// arrive here, on the main thread.
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class BasePurchasingObserver {
	final Context context;

	public BasePurchasingObserver(Context context) {
		this.context = context;
	}

	public void onSdkAvailable(boolean isSandboxMode) {
	}

	public void onGetUserIdResponse(GetUserIdResponse response) {
	}

	public void onItemDataResponse(ItemDataResponse response) {
	}

	public void onPurchaseResponse(PurchaseResponse response) {
	}

	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
	}
}
