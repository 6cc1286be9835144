/*
 * Holds one process-wide billing front end that picks a store backend from the game properties and
 * forwards lifecycle and purchase calls to it. init reads "game.billing", trims and lowercases it,
 * and creates the Google or Amazon observer. It builds the shop URL from "game.url" plus a
 * store-specific path and the app version, then starts the observer. The lifecycle, support,
 * purchase and product-data methods only forward to that observer. Until init has created one, or
 * when the billing type matches neither store, they do nothing, report billing as unsupported, or
 * return null.
 */
package com.pelnedor.android.iap;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import com.pelnedor.android.billing.amazon.AmazonPurchaseObserver;
import com.pelnedor.android.billing.google.GooglePurchaseObserver;
import com.pelnedor.android.util.GameProperties;

public class IAPManager {
	private static final String TAG = "IAPManager";

	public static final String BILLING_TYPE_GOOGLE = "google";
	public static final String BILLING_TYPE_AMAZON = "amazon";

	private static IAPManager mInstance = null;

	private IAPObserver mObserver;
	private Activity mActivity;
	private String mShopURL;
	private String mBillingType;
	/**
	 * Set by onStop and cleared by init or onStart, so onStart restarts the observer only after a
	 * stop.
	 */
	private boolean mIsStopped;

	public static synchronized IAPManager getInstance() {
		if (mInstance == null)
			mInstance = new IAPManager();

		return mInstance;
	}

	private IAPManager() {
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Cloning is refused so the instance from getInstance stays the only one.
		throw new CloneNotSupportedException();
	}

	public void init(Activity activity) {
		if (activity == null) {
			Log.e(TAG, "Invalid activity!!!");
			return;
		}

		mIsStopped = false;

		// Only the first init that creates an observer sets the activity and URL; later calls only
		// clear the stop flag.
		if (mObserver == null) {
			mActivity = activity;

			GameProperties prop = GameProperties.getInstance();
			String gameURL = prop.getProperty("game.url");
			String appVersion = prop.getProperty("game.app.version");
			// If the billing type is neither store, the shop URL stays the bare game URL.
			mShopURL = gameURL;
			mBillingType = prop.getProperty("game.billing").trim().toLowerCase();
			if (mBillingType.equals(BILLING_TYPE_GOOGLE)) {
				mObserver = new GooglePurchaseObserver(mActivity);
				// The path is appended without a separator, so game.url needs a trailing slash:
				// "base/" with version "3" gives
				// "base/purchase/google/crystals?bgm=1&app_version=3".
				mShopURL = mShopURL + "purchase/google/crystals?bgm=1&app_version=" + appVersion;
			}
			else if (mBillingType.equals(BILLING_TYPE_AMAZON)) {
				mObserver = new AmazonPurchaseObserver(mActivity);
				mShopURL = mShopURL + "purchase/amazon/crystals?bgm=1&app_version=" + appVersion;
			}

			if (mObserver != null)  mObserver.onStart();
		}
	}

	public String getShopURL() {
		return mShopURL;
	}

	public void onStart() {
		Log.i(TAG, "onStart");
		// Without this guard, an onStart that arrives before any onStop would start the observer a
		// second time after init.
		if (mIsStopped) {
			mIsStopped = false;
			if (mObserver != null)  mObserver.onStart();
		}
	}

	public void onStop() {
		Log.i(TAG, "onStop");
		mIsStopped = true;
		if (mObserver != null)  mObserver.onStop();
	}

	public void onPause() {
		Log.i(TAG, "onPause");
		if (mObserver != null)  mObserver.onPause();
	}

	public void onResume() {
		Log.i(TAG, "onResume");
		if (mObserver != null)  mObserver.onResume();
	}

	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		if (mObserver != null)  mObserver.onDestroy();
	}

	public boolean isBillingSupported()  {
		return ((mObserver == null) ? false : mObserver.isBillingSupported());
	}

	public String purchase(String sku, String transType, String devPayload) {
		return ((mObserver == null) ? null : mObserver.requestPurchase(sku, transType, devPayload));
	}

	public void initiateProductDataRequest(WebView view) {
		if (mObserver != null)
			mObserver.initiateProductDataRequest(view);
	}
}
