// Stand-in for Google Play's in-app billing helper (not served here): one owned purchase.
package com.evriren.billing.util;

public class Purchase
{
	private final String mItemType;
	private final String mSku;
	private final String mDeveloperPayload;
	private final String mOriginalJson;
	private final String mSignature;
	private final int mPurchaseState;
	private final boolean mAutoRenewing;

	/**
	 * Nothing is parsed from originalJson here, unlike the billing helper's Purchase, which reads
	 * these fields from that JSON.
	 */
	public Purchase(String itemType, String sku, String developerPayload, String originalJson, String signature, int purchaseState, boolean autoRenewing)
	{
		mItemType = itemType;
		mSku = sku;
		mDeveloperPayload = developerPayload;
		mOriginalJson = originalJson;
		mSignature = signature;
		mPurchaseState = purchaseState;
		mAutoRenewing = autoRenewing;
	}

	// "inapp" or "subs"
	public String getItemType()
	{
		return mItemType;
	}

	public String getSku()
	{
		return mSku;
	}

	public String getDeveloperPayload()
	{
		return mDeveloperPayload;
	}

	public String getOriginalJson()
	{
		return mOriginalJson;
	}

	public String getSignature()
	{
		return mSignature;
	}

	// 0 means purchased.
	public int getPurchaseState()
	{
		return mPurchaseState;
	}

	public boolean isAutoRenewing()
	{
		return mAutoRenewing;
	}
}
