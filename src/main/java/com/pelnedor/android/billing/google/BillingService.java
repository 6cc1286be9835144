/*
 * Sends in-app billing requests to the store's billing service and routes the store's answers to
 * ResponseHandler. runRequest runs a request at once when mService is connected. Otherwise it
 * binds, at most once at a time, and queues the request, and onServiceConnected drains the queue
 * in arrival order. setContext must come before any request, because runRequest and run read
 * mContext. A RESULT_OK purchase is kept in mSentRequests under its request id until a
 * RESPONSE_CODE broadcast with that id reports the final code. PURCHASE_STATE_CHANGED broadcasts
 * go to VerifyPurchaseTask, which checks them with Security on a background thread. onDestroy and
 * unbind release the receiver and the binding separately.
 */
package com.pelnedor.android.billing.google;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Client of the store's billing service. Requests wait in a queue until the service is
 * connected. The store's later answers arrive as broadcasts; purchases are verified with the game
 * server off the UI thread before they reach the observer through ResponseHandler.
 */
public class BillingService implements ServiceConnection {
	private static final String TAG = "BillingService";

	private Context mContext;
	/**
	 * Non-null only from onServiceConnected until a disconnect, unbind or failed call clears it.
	 * runRequest reads it to choose between running now and queueing.
	 */
	private IMarketBillingService mService;
	/**
	 * True once bindService has accepted the bind. It stops a second bind while the first
	 * connection is still pending.
	 */
	private boolean mBound;
	private BroadcastReceiver mReceiver;
	/**
	 * FIFO queue of requests made while the service was not connected; only onServiceConnected
	 * empties it.
	 */
	private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
	// Purchase requests accepted by the service, by request id, until their response code comes
	private final HashMap<Long, RequestPurchase> mSentRequests = new HashMap<Long, RequestPurchase>();

	/**
	 * Subclasses build the request bundle and handle the bundle that sendBillingRequest returns
	 * synchronously.
	 */
	abstract class BillingRequest {
		abstract Bundle makeRequest();

		abstract void onResponse(Bundle response);

		/** Sends the request, or queues it until the service is connected. */
		boolean runRequest() {
			// A true result only means the request was sent or queued. False comes only from a
			// failed bind, and then nothing is queued.
			if (mService != null) {
				run();
				return true;
			}
			// When a bind is already pending, the request goes straight to the queue, so only one
			// bind is ever in flight.
			if (!mBound) {
				// Explicit intent: the billing service belongs to the Google Play app.
				Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION);
				intent.setPackage(Consts.MARKET_PACKAGE);
				mBound = mContext.bindService(intent, BillingService.this, Context.BIND_AUTO_CREATE);
				if (!mBound) {
					Log.e(TAG, "could not bind to the billing service");
					return false;
				}
			}
			mPendingRequests.add(this);
			return true;
		}

		/**
		 * Requires mService to be non-null. Every request gets the app's package name added before
		 * it is sent.
		 */
		void run() {
			Bundle request = makeRequest();
			request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, mContext.getPackageName());
			try {
				onResponse(mService.sendBillingRequest(request));
			} catch (RemoteException e) {
				Log.e(TAG, "billing request failed", e);
				// After a failed call, later runRequest calls queue instead of sending. mBound
				// stays true, so those requests wait for the next onServiceConnected rather than
				// binding again.
				mService = null;
			}
		}
	}

	class CheckBillingSupported extends BillingRequest {
		private final String mType;

		CheckBillingSupported(String type) {
			mType = type;
		}

		Bundle makeRequest() {
			Bundle request = new Bundle();
			request.putString(Consts.BILLING_REQUEST_METHOD, Consts.METHOD_CHECK_BILLING_SUPPORTED);
			request.putString(Consts.BILLING_REQUEST_ITEM_TYPE, mType);
			return request;
		}

		void onResponse(Bundle response) {
			// An unknown or out-of-range code maps to RESULT_ERROR, so it is reported as not
			// supported.
			int responseCode = response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE);
			ResponseHandler.checkBillingSupportedResponse(
					Consts.ResponseCode.valueOf(responseCode) == Consts.ResponseCode.RESULT_OK, mType);
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		final String mProductType;
		final String mDeveloperPayload;

		RequestPurchase(String productId, String type, String developerPayload) {
			mProductId = productId;
			mProductType = type;
			mDeveloperPayload = developerPayload;
		}

		Bundle makeRequest() {
			Bundle request = new Bundle();
			request.putString(Consts.BILLING_REQUEST_METHOD, Consts.METHOD_REQUEST_PURCHASE);
			request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
			request.putString(Consts.BILLING_REQUEST_ITEM_TYPE, mProductType);
			request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
			return request;
		}

		void onResponse(Bundle response) {
			Consts.ResponseCode responseCode = Consts.ResponseCode.valueOf(
					response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE));
			// RESULT_OK only means the store accepted the request. The request id returned here is
			// the key that the later RESPONSE_CODE broadcast carries.
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				// The outcome of the checkout arrives later as a broadcast.
				mSentRequests.put(response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID), this);
			} else {
				// Any other code is final, so the request is reported now and never enters
				// mSentRequests.
				ResponseHandler.responseCodeReceived(this, responseCode);
			}
		}
	}

	/** Request type of onRestoreTransactionsResponse; the app never asks for a restore. */
	public class RestoreTransactions {
	}

	/** Verifies the store's signed purchase data with the game server. */
	private static class VerifyPurchaseTask extends AsyncTask<String, Void, Void> {
		/**
		 * params[0] is the signed data and params[1] the signature. The blocking server call runs
		 * here, off the UI thread. A null result means rejected or failed, and nothing is
		 * reported.
		 */
		@Override
		protected Void doInBackground(String... params) {
			ArrayList<Security.VerifiedPurchase> purchases = Security.verifyPurchase(params[0], params[1]);
			if (purchases == null) {
				return null;
			}
			for (Security.VerifiedPurchase p : purchases) {
				// Reports one purchase per order in the signed data.
				ResponseHandler.purchaseResponse(p.purchaseState, p.productId, p.orderId,
						p.purchaseTime, p.developerPayload);
			}
			return null;
		}
	}

	public void setContext(Context context) {
		mContext = context;
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
					// A missing id becomes -1, which matches no stored request. A missing code
					// defaults to the ordinal of RESULT_ERROR.
					long requestId = intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1);
					int responseCode = intent.getIntExtra(Consts.INAPP_RESPONSE_CODE,
							Consts.ResponseCode.RESULT_ERROR.ordinal());
					// remove means each request id is reported at most once. Ids this instance did
					// not store are ignored.
					RequestPurchase request = mSentRequests.remove(requestId);
					if (request != null) {
						ResponseHandler.responseCodeReceived(request,
								Consts.ResponseCode.valueOf(responseCode));
					}
				} else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
					new VerifyPurchaseTask().execute(intent.getStringExtra(Consts.INAPP_SIGNED_DATA),
							intent.getStringExtra(Consts.INAPP_SIGNATURE));
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Consts.ACTION_RESPONSE_CODE);
		filter.addAction(Consts.ACTION_PURCHASE_STATE_CHANGED);
		// Registered on mContext; onDestroy unregisters it.
		mContext.registerReceiver(mReceiver, filter);
	}

	public boolean checkBillingSupported(String type) {
		return new CheckBillingSupported(type).runRequest();
	}

	public boolean requestPurchase(String productId, String type, String developerPayload) {
		return new RequestPurchase(productId, type, developerPayload).runRequest();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Log.i(TAG, "billing service connected");
		mService = IMarketBillingService.Stub.asInterface(service);
		// Runs queued requests in the order they were added. If a run fails and clears mService,
		// the loop stops and the rest stay queued.
		while (mService != null && !mPendingRequests.isEmpty()) {
			mPendingRequests.removeFirst().run();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.w(TAG, "billing service disconnected");
		// mBound is left true, so requests made from now on queue until the system reconnects and
		// onServiceConnected drains them.
		mService = null;
	}

	public void onDestroy() {
		// The null check keeps a second onDestroy, or one before setContext, from unregistering
		// again.
		if (mReceiver != null) {
			mContext.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	public void unbind() {
		// Drops the binding only. Queued requests and entries in mSentRequests are kept.
		if (mBound) {
			mContext.unbindService(this);
			mBound = false;
			mService = null;
		}
	}
}
