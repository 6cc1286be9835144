// Stand-in for the Amazon In-App Purchasing SDK's Item (an entry of the store's catalogue).
package com.amazon.inapp.purchasing;

public class Item {
	public enum ItemType { CONSUMABLE, ENTITLED, SUBSCRIPTION }

	private final String mSku;
	private final String mTitle;
	private final String mPrice;
	private final ItemType mItemType;

	public Item(String sku, String title, String price, ItemType itemType) {
		mSku = sku;
		mTitle = title;
		mPrice = price;
		mItemType = itemType;
	}

	public String getSku() {
		return mSku;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getPrice() {
		return mPrice;
	}

	public ItemType getItemType() {
		return mItemType;
	}
}
