/*
 * Holds the billing protocol's constants. Numeric response codes and purchase states are matched
 * to enum constants by ordinal position. The strings are the service action, the broadcast
 * actions, the request and response bundle keys, and the broadcast extra names that BillingService
 * and Security use.
 */
package com.pelnedor.android.billing.google;

/**
 * Codes and protocol names shared with the billing service.
 */
public class Consts {
	// Response codes, in the order of their numeric values.
	public enum ResponseCode {
		/**
		 * Ordinal equals the numeric code: RESULT_OK is 0 and RESULT_ERROR is 6. Reordering these
		 * constants changes how every code is read.
		 */
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/**
		 * Overloads the enum's String valueOf with a lookup by code. For example, 2 gives
		 * RESULT_SERVICE_UNAVAILABLE, while -1 or 7 gives RESULT_ERROR.
		 */
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = ResponseCode.values();
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}

	// Purchase states, in the order of their numeric values.
	public enum PurchaseState {
		/**
		 * PURCHASED is 0, CANCELED 1 and REFUNDED 2, by ordinal.
		 */
		PURCHASED,
		CANCELED,
		REFUNDED;

		/**
		 * Out-of-range states such as 3 or -1 read as CANCELED.
		 */
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = PurchaseState.values();
			if (index < 0 || index >= values.length) {
				return CANCELED;
			}
			return values[index];
		}
	}

	/**
	 * Used with setPackage to make the bind intent explicit.
	 */
	public static final String MARKET_PACKAGE = "com.android.vending";
	public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	/**
	 * BillingService's receiver listens for both of these broadcast actions.
	 */
	public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

	// Request bundle keys and methods
	public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
	public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
	public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
	public static final String BILLING_REQUEST_ITEM_TYPE = "ITEM_TYPE";
	public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
	public static final String METHOD_CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
	public static final String METHOD_REQUEST_PURCHASE = "REQUEST_PURCHASE";

	// Response bundle keys
	public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
	/**
	 * Carries the id that keys BillingService.mSentRequests.
	 */
	public static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";

	// Broadcast extras
	public static final String INAPP_REQUEST_ID = "request_id";
	/**
	 * This extra and the request id extra are read from RESPONSE_CODE broadcasts; the signed data
	 * and signature come from PURCHASE_STATE_CHANGED broadcasts.
	 */
	public static final String INAPP_RESPONSE_CODE = "response_code";
	public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
	public static final String INAPP_SIGNATURE = "inapp_signature";
}
