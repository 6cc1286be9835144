// Stand-in for the Amazon In-App Purchasing SDK's PurchasingManager and the store behind it (sandbox).
// The catalogue is filled with addItem; a purchase is unpaid (FAILED) unless markPaid was called for
// its sku. Answers are posted to the registered observer on the main thread.
package com.amazon.inapp.purchasing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public final class PurchasingManager {
	private static final Map<String, Item> sCatalogue = new HashMap<String, Item>();
	private static final List<String> sPaidSkus = new ArrayList<String>();
	private static BasePurchasingObserver sObserver;

	private PurchasingManager() {
	}

	/** Start / test: puts a consumable item in the store's catalogue. */
	public static synchronized void addItem(String sku, String title, String price) {
		sCatalogue.put(sku, new Item(sku, title, price, Item.ItemType.CONSUMABLE));
	}

	/** Test: the next purchase of sku is paid. Each call pays for one purchase. */
	public static synchronized void markPaid(String sku) {
		sPaidSkus.add(sku);
	}

	public static synchronized void registerObserver(final BasePurchasingObserver observer) {
		sObserver = observer;
		post(new Runnable() {
			public void run() {
				observer.onSdkAvailable(true);
			}
		});
	}

	public static synchronized String initiateGetUserIdRequest() {
		final BasePurchasingObserver observer = sObserver;
		final GetUserIdResponse response = new GetUserIdResponse(newRequestId(),
				GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, userId(observer.context));
		post(new Runnable() {
			public void run() {
				observer.onGetUserIdResponse(response);
			}
		});
		return response.getRequestId();
	}

	public static synchronized String initiateItemDataRequest(Set<String> skus) {
		Map<String, Item> items = new HashMap<String, Item>();
		Set<String> unavailable = new TreeSet<String>();
		for (String sku : skus) {
			if (sCatalogue.containsKey(sku)) {
				items.put(sku, sCatalogue.get(sku));
			} else {
				unavailable.add(sku);
			}
		}
		final BasePurchasingObserver observer = sObserver;
		final ItemDataResponse response = new ItemDataResponse(newRequestId(), unavailable.isEmpty()
				? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
				: ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS, items, unavailable);
		post(new Runnable() {
			public void run() {
				observer.onItemDataResponse(response);
			}
		});
		return response.getRequestId();
	}

	public static synchronized String initiatePurchaseRequest(String sku) {
		final BasePurchasingObserver observer = sObserver;
		Item item = sCatalogue.get(sku);
		PurchaseResponse.PurchaseRequestStatus status;
		Receipt receipt = null;
		if (item == null) {
			status = PurchaseResponse.PurchaseRequestStatus.INVALID_SKU;
		} else if (sPaidSkus.remove(sku)) {
			status = PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
			receipt = new Receipt(sku, item.getItemType(), null, UUID.randomUUID().toString());
		} else {
			status = PurchaseResponse.PurchaseRequestStatus.FAILED;
		}
		final PurchaseResponse response = new PurchaseResponse(newRequestId(), userId(observer.context), status, receipt);
		post(new Runnable() {
			public void run() {
				observer.onPurchaseResponse(response);
			}
		});
		return response.getRequestId();
	}

	/** The store's user of this device: made once, kept in the stand-in's preferences. */
	private static String userId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("amazon_iap", Context.MODE_PRIVATE);
		String userId = prefs.getString("user_id", null);
		if (userId == null) {
			userId = "user-" + UUID.randomUUID();
			prefs.edit().putString("user_id", userId).commit();
		}
		return userId;
	}

	private static String newRequestId() {
		return UUID.randomUUID().toString();
	}

	private static void post(Runnable answer) {
		new Handler(Looper.getMainLooper()).post(answer);
	}
}
