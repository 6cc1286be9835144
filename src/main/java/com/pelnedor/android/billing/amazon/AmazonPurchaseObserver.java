/*
 * Connects the purchasing SDK's callbacks to the game. It tracks whether billing is available and
 * which store user is current, and it turns the game server's product list into SDK item requests
 * whose prices are pushed into a WebView. It also reports consumable purchases back to the game
 * server. Each SDK callback hands its response to its own AsyncTask, so network and JSON work runs
 * off the main thread. Those tasks share the current user, the item map and the WebView. The usual
 * order is onStart registering, onSdkAvailable enabling billing and requesting the user,
 * initiateProductDataRequest leading to onItemDataResponse, and requestPurchase leading to
 * onPurchaseResponse.
 */
package com.pelnedor.android.billing.amazon;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;

import com.pelnedor.android.iap.IAPObserver;
import com.pelnedor.android.monsterparadise.MarketingTracker;
import com.pelnedor.android.util.GameProperties;
import com.pelnedor.android.util.HTTPRequest;
import com.pelnedor.android.util.UserID;
import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the SDK observer and as the game's IAPObserver, so the activity drives its
 * lifecycle while the SDK delivers results to the same object.
 */
public class AmazonPurchaseObserver extends BasePurchasingObserver implements IAPObserver {
	private static final String TAG = "AmazonPurchaseObserver";

	// The Activity used by this observer
	private final Activity mActivity;
	
	// The current user
	private String mCurrentUser;
	
	/**
	 * Stays false until onSdkAvailable sets it, and is reset on every onStart, so requestPurchase
	 * returns null until the SDK confirms availability for the current registration.
	 */
	private boolean mBillingSupported;
	
	// Product Information
	private RequestProductsTask mProductsTask = null;
	/**
	 * Held so onDestroy can cancel in-flight work; each task clears its own field in
	 * onPostExecute.
	 */
	private PurchaseAsyncTask mPurchaseTask = null;
	private ItemDataAsyncTask mItemDataTask = null;
	
	// Products
	private Map<String, Item> mItems = null;
	
	// WebView for product info
	private WebView mWebView;
	
	// Package name
	private String packageName = null;
	
	public AmazonPurchaseObserver(Activity activity) {
		super(activity);
		Log.i(TAG, "initialize...");
		mActivity = activity;
		
		mBillingSupported = false;

		// Captured once and passed to the marketing tracker with every consumable purchase.
		packageName = mActivity.getApplicationContext().getPackageName();
	}

	public void setCurrentUser(String user) {
		mCurrentUser = user;
	}
	
	public String getCurrentUser() {
		return mCurrentUser;
	}

	/**
	 * Only the SKU reaches the SDK; type and payload are ignored. Returns the SDK's request id, or
	 * null while billing is unavailable.
	 */
	@Override
	public String requestPurchase(String sku, String type, String payload) {
		if (!isBillingSupported()) {
			return null;
		}
		
		return PurchasingManager.initiatePurchaseRequest(sku);
	}

	@Override
	public void initiateProductDataRequest(WebView wvForInfo) {
		// Kept so ItemDataAsyncTask can later push localized prices into the page.
		mWebView = wvForInfo;
		
		final String serverURL = GameProperties.getInstance().getProperty("game.url");
		final String appVersion = GameProperties.getInstance().getProperty("game.app.version");
		// No separator is added, so game.url must end with a slash for the path to join correctly.
		final String productURL = serverURL +
        		"purchase/amazon/products?app_version=" + appVersion;
		// Success here does not update the page directly; it leads the SDK to call
		// onItemDataResponse.
		mProductsTask = new RequestProductsTask();
		mProductsTask.execute(productURL);
	}

	@Override
	public boolean isBillingSupported() {
		return mBillingSupported;
	}
	
	@Override
	public void onStart() {
		Log.i(TAG, "onStart");
		
		Log.i(TAG, "registering observer...");
		// Resetting before registering keeps billing off until onSdkAvailable answers this
		// registration.
		mBillingSupported = false;
		PurchasingManager.registerObserver(this);
	}
	
	@Override
	public void onStop() {
		Log.i(TAG, "onStop");
	}
	
	@Override
	public void onPause() {
		Log.i(TAG, "onPause");
	}
	
	@Override
	public void onResume() {
		Log.i(TAG, "onResume");

		// Requests the store user again on every resume, so a change of account while paused is
		// picked up in onGetUserIdResponse.
		PurchasingManager.initiateGetUserIdRequest();
	}
	
	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		
		// cancel(true) interrupts the worker thread, and nulling the field keeps a later onDestroy
		// from cancelling the same task twice.
		if (mProductsTask != null) {
			mProductsTask.cancel(true);
			mProductsTask = null;
		}
		
		if (mItemDataTask != null) {
			mItemDataTask.cancel(true);
			mItemDataTask = null;
		}
		
		if (mPurchaseTask != null) {
			mPurchaseTask.cancel(true);
			mPurchaseTask = null;
		}
	}

	@Override
	public void onSdkAvailable(boolean isSandboxMode) {
		Log.v(TAG, "onSdkAvailable recieved: is sandbox mode: " + isSandboxMode);
		mBillingSupported = true;
		// Requesting the user right after availability lets the current user be set before a
		// purchase response is checked against it.
		PurchasingManager.initiateGetUserIdRequest();
	}

	@Override
	public void onGetUserIdResponse(GetUserIdResponse response) {
		Log.v(TAG, "onGetUserIdResponse recieved: Response -" + response);
		Log.v(TAG, "RequestId:" + response.getRequestId());
		Log.v(TAG, "IdRequestStatus:" + response.getUserIdRequestStatus());

        // This task is not kept in a field, so onDestroy cannot cancel it.
        new GetUserIdAsyncTask().execute(response);
	}

	@Override
	public void onItemDataResponse(ItemDataResponse itemDataResponse) {
		Log.v(TAG, "onItemDataResponse recieved");
		Log.v(TAG, "ItemDataRequestStatus" + itemDataResponse.getItemDataRequestStatus());
		Log.v(TAG, "ItemDataRequestId" + itemDataResponse.getRequestId());

        // Overwrites any earlier reference, so a previous item-data task that is still running is
        // no longer tracked.
        mItemDataTask = new ItemDataAsyncTask();
        mItemDataTask.execute(itemDataResponse);
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
		Log.v(TAG, "onPurchaseResponse received");
		Log.v(TAG, "PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());

        mPurchaseTask = new PurchaseAsyncTask();
        mPurchaseTask.execute(purchaseResponse);
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
	}

	/**
	 * Logs only the type, SKU and subscription period of a receipt; it is called once per receipt
	 * in update processing.
	 */
	private void printReceipt(Receipt receipt) {
		Log.v(TAG, String.format("Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s", 
				receipt.getItemType(), 
				receipt.getSku(), 
				receipt.getSubscriptionPeriod()));
	}

	/**
	 * Returns false when the HTTP body is null or the JSON is malformed. A single entry without
	 * "product_id" throws, so the whole list is dropped and no item request is sent.
	 */
	private class RequestProductsTask extends AsyncTask<String, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(String... params) {
			String productURL = params[0];
        	
        	// Make HTTP Request for products
        	HTTPRequest httpRequest = new HTTPRequest(mActivity);
        	String jProdString = httpRequest.get(productURL);
        	if (jProdString == null) {
        		return false;
        	}
			
    		// A TreeSet removes duplicates and sorts, e.g. ids b, a, a become the request {a, b}.
    		Set<String> skus = new TreeSet<String>();
    		try {
    			JSONArray jProdDataArray = new JSONArray(jProdString);
    			int numProducts = jProdDataArray.length();
    			for (int i = 0; i < numProducts; ++i) {
    				JSONObject jProd = jProdDataArray.getJSONObject(i);
    				String productId = jProd.getString("product_id");
    				skus.add(productId);
    			}
    			// An empty list sends no SDK request, so onItemDataResponse never fires and the
    			// page keeps its old prices.
    			if (skus.size() > 0) {
    				PurchasingManager.initiateItemDataRequest(skus);
    			}
    		} catch (JSONException e) {
    			return false;
    		}

			return true;
		}
		
        @Override
        protected void onPostExecute(Boolean success) {
        	// The result is ignored; this only releases the reference.
        	mProductsTask = null;
        }

	}
	
	private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(PurchaseUpdatesResponse... params) {
			PurchaseUpdatesResponse response = params[0];
			// Process receipts
			String currentUserId = getCurrentUser();
			// Receipts are processed only when the response belongs to the user already stored;
			// any other user gives false without touching them.
			if (!response.getUserId().equals(currentUserId)) {
		        return false;
			} else {
				for (String revokedSku : response.getRevokedSkus()) {
		            Log.v(TAG, "Revoked Sku:" + revokedSku);
				}
				
				switch (response.getPurchaseUpdatesRequestStatus())
				{
				  case SUCCESSFUL:
				    {
				      SubscriptionPeriod latestSubscriptionPeriod = null;
				      LinkedList<SubscriptionPeriod> currentSubscriptions = new LinkedList<SubscriptionPeriod>();
				      Iterator<Receipt> i = response.getReceipts().iterator();
				      while (i.hasNext()) {
				        Receipt receipt = (Receipt) i.next();
				        receipt.getSku();
				        switch (receipt.getItemType())
				        {
				          case CONSUMABLE:
				            break;

				          case ENTITLED:
				            break;

				          case SUBSCRIPTION:
				            SubscriptionPeriod subscriptionPeriod = receipt.getSubscriptionPeriod();
				            /* Check if this receipt's subscription period is later than the last 
				               subscription period we processed. If so, the user has renewed beyond
				               this subscription period and we are no longer entitled to the benefits
				               we were previously giving them. So, clear out any subscription periods
				               we've seen for earlier periods */
				            Date startDate = subscriptionPeriod.getStartDate();
				            // Only the newest start time is kept. With receipts starting at t1 <
				            // t2, then t2 again, the list goes [t1], then cleared to [t2], then
				            // [t2, t2]. A period earlier than the latest is skipped.
				            if (null == latestSubscriptionPeriod ||
				              startDate.after(latestSubscriptionPeriod.getStartDate()))
				            {
				              currentSubscriptions.clear();
				              latestSubscriptionPeriod = subscriptionPeriod;
				              currentSubscriptions.add(latestSubscriptionPeriod);
				            }
				            else if (startDate.equals(latestSubscriptionPeriod.getStartDate()))
				            {
				              currentSubscriptions.add(receipt.getSubscriptionPeriod());
				            }
				            break;
				        }
				        printReceipt(receipt);
				      }
				      
				      // Only a SUCCESSFUL status returns true; FAILED and other statuses fall
				      // through to false.
				      return true;
				    }
				  case FAILED:
				    break;
				}				
			}
		    return false;
		}
		
        @Override
        protected void onPostExecute(Boolean success) {
        	super.onPostExecute(success);
    		if (success) {
    		}
        }

	};
	
	private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {

		@Override
		protected Boolean doInBackground(PurchaseResponse... params) {
			PurchaseResponse purchaseResponse = params[0];
			// Process receipts
			String currentUserId = getCurrentUser();
			// Adopts the user id the SDK reports for this purchase as the current user.
			if (!purchaseResponse.getUserId().equals(currentUserId)) {
				setCurrentUser(purchaseResponse.getUserId());
			}
			
			switch (purchaseResponse.getPurchaseRequestStatus()) {
			case SUCCESSFUL:
				// grant coins to the user
				Receipt receipt = purchaseResponse.getReceipt();
				
		        switch (receipt.getItemType())
		        {
		          case CONSUMABLE:
		            // Only consumables are posted to the game server; entitlements and
		            // subscriptions count as handled with no network call.
		            HTTPRequest httpRequest = new HTTPRequest(mActivity);
		            
		        	// Game user id
		    		final String gameUserId = UserID.getUUID(mActivity.getApplicationContext());
		        	
		    		final String serverURL = GameProperties.getInstance().getProperty("game.url");
		    		final String appVersion = GameProperties.getInstance().getProperty("game.app.version");
		    		final String purchaseURL = serverURL + "purchase/amazon/purchase";
		    		final String sku = receipt.getSku();
		        	// must encode the url
		    		final String orderId = Uri.encode(purchaseResponse.getRequestId());
		    		final String purchaseToken = Uri.encode(receipt.getPurchaseToken());
		    		final String amazonUserId = Uri.encode(currentUserId);
		    		
		        	Log.i(TAG, "encoded request id: " + orderId);
		        	Log.i(TAG, "encoded purchase token received: " + (purchaseToken != null));
		        	Log.i(TAG, "encoded amazon user id: " + amazonUserId);

		    		// Params
		        	final String urlParams = "social_id=" + gameUserId + 
		        		"&product_id=" + sku + 
		        		"&order_id=" + orderId +
		        		"&amazon_user_id=" + amazonUserId +
		        		"&purchase_token=" + purchaseToken +
		    			"&app_version=" + appVersion;
		    		
		    		// Marketing info
		    		String price = "0";
		    		// The price defaults to "0" when item data has not arrived yet or lacks this
		    		// SKU, e.g. a purchase made before onItemDataResponse filled mItems.
		    		if (mItems != null && mItems.size() > 0 && mItems.containsKey(sku)) {
		    			Item item = mItems.get(sku);
	    				price = item.getPrice();
		    		}
		    		String currency = GameProperties.getInstance().getProperty("game.currency");
	        		final MarketingTracker mt = MarketingTracker.getInstance();
	        		// Tracking happens before the server post, so the purchase is recorded even if
	        		// the post then fails.
	        		mt.trackPurchase(orderId, packageName, sku, price, currency);
		    		
		        	String jsonString = httpRequest.post(purchaseURL, urlParams);

		    		if (jsonString == null) {
		        		return false;
		        	}

	        		Log.i(TAG, "JSON response: " + jsonString);
		        	boolean validPurchase = true;
		        	try {
						JSONObject jObject = new JSONObject(jsonString);
						// optInt gives 0 when the key is absent, so a reply without error_code
						// counts as success.
						int errorCode = jObject.optInt("error_code");
						if (errorCode != 0) {
							Log.e(TAG, jObject.optString("message"));
						}
					} catch (JSONException e) {
						validPurchase = false;
					}
		        	
		        	// An error reported by the server still counts as handled;
		        	// only a missing or unreadable server response fails.
		        	if (!validPurchase) {
			        	return false;
		        	}
		        	
		            break;
		          case ENTITLED:
		            break;

		          case SUBSCRIPTION:
		        	  break;
		        }
                break;
            // Already-owned items return true without contacting the server.
            case ALREADY_ENTITLED:
                break;
            case INVALID_SKU:
            	Log.v(TAG, "Invalid Sku for request " + purchaseResponse.getRequestId());
                return false;
            case FAILED:
            	Log.v(TAG, "Failed purchase for request" + purchaseResponse.getRequestId());
                return false;
            default:
                return false;
        }
        
	        // true means the response was handled; onPostExecute uses it only to finish and clear
	        // the task reference.
	        return true;
		}
		
        @Override
        protected void onPostExecute(Boolean success) {
        	super.onPostExecute(success);
        	mPurchaseTask = null;
    		if (success) {
    		}
        }

	};
	
	/**
	 * Caches the SDK item map and builds a JSON object keyed by SKU, such as
	 * {"sku1":{"localizedTitle":"…","localizedPrice":"…"}}, for the page.
	 */
	private class ItemDataAsyncTask extends AsyncTask<ItemDataResponse, Void, Void> {

		private JSONObject mJsonProds = null;

        @Override
        protected Void doInBackground(ItemDataResponse... params) {
        	ItemDataResponse itemDataResponse = params[0];
			switch (itemDataResponse.getItemDataRequestStatus())
	        {
	          // There is no break, so after the unavailable SKUs are logged, execution falls into
	          // the SUCCESSFUL branch and the available items are still stored.
	          case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
	            for (String unavailableSku : itemDataResponse.getUnavailableSkus())
	            {
	              Log.v(TAG, "Unavailable SKU:" + unavailableSku);
	            }
	          case SUCCESSFUL:
	        	// The map is replaced whole; PurchaseAsyncTask later reads it on another thread
	        	// for price lookups.
	        	mItems = itemDataResponse.getItemData();
        		mJsonProds = new JSONObject();
        		// A JSONException stops the loop but leaves mJsonProds holding the entries built
        		// so far, and those are still sent.
        		try {
        			for (String key : mItems.keySet()) {
        				Item i = mItems.get(key);
        				
        				JSONObject jsonObj = new JSONObject();
        				jsonObj.put("localizedTitle", i.getTitle());
        				jsonObj.put("localizedPrice", i.getPrice());
        				
        				mJsonProds.put(i.getSku(), jsonObj);
        			}
        		} catch (JSONException e) {
        		}

	            break;
	
	          // On FAILED, mItems keeps its earlier value and mJsonProds stays null, so nothing is
	          // pushed to the page.
	          case FAILED:
	            break;
	        }
	        return null;
		}
		
        @Override
        protected void onPostExecute(Void v) {
        	mItemDataTask = null;
        	// Runs on the main thread, where WebView calls must be made.
        	if (mWebView != null && mItems != null && mItems.size() > 0 && mJsonProds != null) {
        		String jsProds = mJsonProds.toString();
        		Log.v(TAG, "json products: " + jsProds);
        		// The JSON text is placed inside single quotes, so the page function receives it
        		// as one string argument.
        		mWebView.loadUrl(String.format("javascript:updateCrystalInfos('%s');", jsProds));
        	}
        }

	};

	/**
	 * Sets the current user only when the status is SUCCESSFUL; otherwise the previous user is
	 * kept and false is returned.
	 */
	private class GetUserIdAsyncTask extends AsyncTask<GetUserIdResponse, Void, Boolean> {

        @Override
        protected Boolean doInBackground(GetUserIdResponse... params) {
        	GetUserIdResponse getUserIdResponse = params[0];
			if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL)
	        {
	          String userId = getUserIdResponse.getUserId();
	          setCurrentUser(userId);
	        }
	        else
	        {
	          Log.v(TAG, "onGetUserIdResponse: Unable to get user ID.");
	          return false;
	        }
			
			return true;
		}
		
        @Override
        protected void onPostExecute(Boolean success) {
        }

	};
	
}
