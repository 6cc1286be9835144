/*
 * Contract each billing backend fulfils: lifecycle hooks, a support check, purchase requests and
 * product data requests.
 */
package com.pelnedor.android.iap;

import android.webkit.WebView;

public interface IAPObserver {
	void onStart();
	void onStop();
	void onPause();
	void onResume();
	void onDestroy();

	boolean isBillingSupported();
	String requestPurchase(String sku, String transType, String devPayload);
	void initiateProductDataRequest(WebView view);
}
