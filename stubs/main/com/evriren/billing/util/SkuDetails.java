// Stand-in for Google Play's in-app billing helper (not served here): the store listing of one product.
package com.evriren.billing.util;

public class SkuDetails
{
	private final String mItemType;
	private final String mSku;
	private final String mTitle;
	private final String mPrice;

	public SkuDetails(String itemType, String sku, String title, String price)
	{
		mItemType = itemType;
		mSku = sku;
		mTitle = title;
		mPrice = price;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public String getPrice()
	{
		return mPrice;
	}

	@Override
	public String toString()
	{
		return "SkuDetails: " + mSku + " (" + mItemType + ") " + mTitle + " " + mPrice;
	}
}
