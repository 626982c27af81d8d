// Stand-in for Google Play's in-app billing helper (not served here): a local store whose products come from
// billing_store.properties on the class path. Purchase flows answer unpaid (user canceled) unless a test has
// called payNextPurchaseForTest for that sku. Owned purchases are kept statically, like a store account, and
// every answer is posted to the main looper.
package com.evriren.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class IabHelper
{
	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private static final String TAG = "IabHelper";
	private static final String STORE_RESOURCE = "/billing_store.properties";

	private static final int RESPONSE_OK = 0;
	private static final int RESPONSE_USER_CANCELED = 1;
	private static final int RESPONSE_ITEM_ALREADY_OWNED = 7;
	private static final int RESPONSE_ITEM_NOT_OWNED = 8;

	// Guards every static field below.
	private static final Object sLock = new Object();
	// Store products by sku, read once from STORE_RESOURCE.
	private static Map<String, SkuDetails> sStore = null;
	// Owned purchases by sku. They outlive one helper, as a store account does.
	private static final Map<String, Purchase> sOwned = new LinkedHashMap<String, Purchase>();
	// Skus whose next purchase flow is paid.
	private static final Set<String> sPayNext = new HashSet<String>();
	private static int sOrderCount = 0;

	private final String mPackageName;
	private boolean mDisposed = false;

	public IabHelper(Context context, String publicKey, String intentName, String packageName)
	{
		mPackageName = packageName;
	}

	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		checkNotDisposed();
		post(new Runnable()
		{
			public void run()
			{
				listener.onIabSetupFinished(new IabResult(RESPONSE_OK, "Setup successful."));
			}
		});
	}

	public boolean isSubscriptionsSupported()
	{
		return true;
	}

	public boolean isSubscriptionUpdateSupported()
	{
		return true;
	}

	// Answers not yet delivered are dropped, and the helper cannot be used afterwards.
	public void dispose()
	{
		mDisposed = true;
	}

	// The purchase flow opens no activity, so there is never a result to handle.
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		return false;
	}

	/**
	 * Answers 7 (already owned) for an inapp sku that is owned, 1 (user canceled) when the sku was not
	 * marked by payNextPurchaseForTest, and otherwise 0 with a new Purchase that becomes owned. A paid
	 * subscription replaces the owned purchases of oldSkus.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, String itemType, List<String> oldSkus, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData)
	{
		checkNotDisposed();
		final String type = "subs".equals(itemType) ? "subs" : "inapp";
		final IabResult result;
		Purchase purchase = null;

		synchronized (sLock)
		{
			if (type == "inapp" && sOwned.containsKey(sku))
			{
				result = new IabResult(RESPONSE_ITEM_ALREADY_OWNED, getResponseDesc(RESPONSE_ITEM_ALREADY_OWNED));
			}
			else if (!sPayNext.remove(sku))
			{
				result = new IabResult(RESPONSE_USER_CANCELED, getResponseDesc(RESPONSE_USER_CANCELED));
			}
			else
			{
				purchase = makePurchase(sku, type, extraData != null ? extraData : "");
				if (oldSkus != null)
				{
					for (String oldSku : oldSkus)
					{
						sOwned.remove(oldSku);
					}
				}
				sOwned.put(sku, purchase);
				result = new IabResult(RESPONSE_OK, getResponseDesc(RESPONSE_OK));
			}
		}

		final Purchase answer = purchase;
		post(new Runnable()
		{
			public void run()
			{
				listener.onIabPurchaseFinished(result, answer);
			}
		});
	}

	/**
	 * The inventory holds every owned purchase and, when querySkuDetails is true, the store listing of each
	 * requested sku found in the store. Unknown skus get no listing.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
	{
		checkNotDisposed();
		final Inventory inventory = new Inventory();

		synchronized (sLock)
		{
			for (Purchase purchase : sOwned.values())
			{
				inventory.addPurchase(purchase);
			}
			if (querySkuDetails)
			{
				addDetails(inventory, moreItemSkus);
				addDetails(inventory, moreSubsSkus);
			}
		}

		post(new Runnable()
		{
			public void run()
			{
				listener.onQueryInventoryFinished(new IabResult(RESPONSE_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener)
	{
		queryInventoryAsync(true, null, null, listener);
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		checkNotDisposed();
		final IabResult result;

		synchronized (sLock)
		{
			if (purchase != null && sOwned.remove(purchase.getSku()) != null)
			{
				result = new IabResult(RESPONSE_OK, "Successful consume of sku " + purchase.getSku());
			}
			else
			{
				result = new IabResult(RESPONSE_ITEM_NOT_OWNED, getResponseDesc(RESPONSE_ITEM_NOT_OWNED));
			}
		}

		post(new Runnable()
		{
			public void run()
			{
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	public static String getResponseDesc(int code)
	{
		switch (code)
		{
		case 0:
			return "OK";
		case 1:
			return "User canceled";
		case 2:
			return "Service unavailable";
		case 3:
			return "Billing unavailable";
		case 4:
			return "Item unavailable";
		case 5:
			return "Developer error";
		case 6:
			return "Error";
		case 7:
			return "Item already owned";
		case 8:
			return "Item not owned";
		default:
			return "Unknown response " + code;
		}
	}

	// ---- Test hooks (for tests only; the main code must not call them) ----

	// Makes the next purchase flow for sku paid, as if the user had paid. Used up by that flow.
	public static void payNextPurchaseForTest(String sku)
	{
		synchronized (sLock)
		{
			sPayNext.add(sku);
		}
	}

	// Forgets every owned purchase and every pending payment.
	public static void resetStoreForTest()
	{
		synchronized (sLock)
		{
			sOwned.clear();
			sPayNext.clear();
		}
	}

	// ---- Internals ----

	private void checkNotDisposed()
	{
		if (mDisposed)
			throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
	}

	private void post(final Runnable answer)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				if (!mDisposed)
					answer.run();
			}
		});
	}

	// Called with sLock held.
	private Purchase makePurchase(String sku, String type, String developerPayload)
	{
		sOrderCount++;
		String orderId = "TEST.ORDER." + sOrderCount;
		boolean autoRenewing = type == "subs";
		String json;
		try
		{
			JSONObject o = new JSONObject();
			o.put("orderId", orderId);
			o.put("packageName", mPackageName != null ? mPackageName : "");
			o.put("productId", sku);
			o.put("type", type);
			o.put("purchaseTime", System.currentTimeMillis());
			o.put("purchaseState", 0);
			o.put("developerPayload", developerPayload);
			o.put("purchaseToken", "test-token-" + sOrderCount);
			if (autoRenewing)
				o.put("autoRenewing", true);
			json = o.toString();
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
		// No signing key exists here, so the signature is empty.
		return new Purchase(type, sku, developerPayload, json, "", 0, autoRenewing);
	}

	// Called with sLock held.
	private static void addDetails(Inventory inventory, List<String> skus)
	{
		if (skus == null)
			return;
		Map<String, SkuDetails> store = store();
		for (String sku : skus)
		{
			SkuDetails details = store.get(sku);
			if (details != null)
				inventory.addSkuDetails(sku, details);
		}
	}

	// Called with sLock held.
	private static Map<String, SkuDetails> store()
	{
		if (sStore != null)
			return sStore;

		Map<String, SkuDetails> store = new LinkedHashMap<String, SkuDetails>();
		Properties properties = new Properties();
		InputStream in = IabHelper.class.getResourceAsStream(STORE_RESOURCE);
		if (in == null)
		{
			Log.w(TAG, "Store file " + STORE_RESOURCE + " not found, the store is empty");
		}
		else
		{
			try
			{
				properties.load(in);
			}
			catch (IOException e)
			{
				Log.w(TAG, "Store file " + STORE_RESOURCE + " could not be read, the store is empty", e);
			}
			finally
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
				}
			}
		}

		String products = properties.getProperty("products", "");
		for (String entry : products.split(","))
		{
			String sku = entry.trim();
			if (sku.isEmpty())
				continue;
			// The literals are used on purpose: callers compare item types with ==.
			String type = "subs".equals(properties.getProperty(sku + ".type", "").trim()) ? "subs" : "inapp";
			String title = properties.getProperty(sku + ".title", "");
			String price = properties.getProperty(sku + ".price", "");
			store.put(sku, new SkuDetails(type, sku, title, price));
		}
		sStore = store;
		return sStore;
	}
}
