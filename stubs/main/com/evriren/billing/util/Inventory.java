// Stand-in for Google Play's in-app billing helper (not served here): owned purchases and store listings
// returned by an inventory query.
package com.evriren.billing.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory
{
	private final Map<String, Purchase> mPurchases = new LinkedHashMap<String, Purchase>();
	private final Map<String, SkuDetails> mSkuDetails = new LinkedHashMap<String, SkuDetails>();

	Inventory()
	{
	}

	void addPurchase(Purchase purchase)
	{
		mPurchases.put(purchase.getSku(), purchase);
	}

	void addSkuDetails(String sku, SkuDetails details)
	{
		mSkuDetails.put(sku, details);
	}

	public boolean hasPurchase(String sku)
	{
		return mPurchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku)
	{
		return mPurchases.get(sku);
	}

	public List<String> getAllOwnedSkus()
	{
		return new ArrayList<String>(mPurchases.keySet());
	}

	public boolean hasDetails(String sku)
	{
		return mSkuDetails.containsKey(sku);
	}

	public SkuDetails getSkuDetails(String sku)
	{
		return mSkuDetails.get(sku);
	}
}
