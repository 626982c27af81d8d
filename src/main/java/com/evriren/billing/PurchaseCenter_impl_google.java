/*
 * Wraps Google Play in-app billing in a session model with one session open at a time. Each public
 * operation except consumePurchase must first pass startSession, which sets mMode, and the session
 * ends in closeSession, which passes the collected results and the stored callback address to the
 * complete listener and resets state. Asynchronous helper results come back through
 * onIabPurchaseFinished and onQueryInventoryFinished, which branch on mMode and add result rows
 * through applyPurchase. Product info requests go out in batches that chain until nothing is
 * pending. init must run, and its setup callback must report success, before any session can
 * start.
 */
package com.evriren.billing;

import android.content.Intent;
import android.util.Base64;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;
import com.evriren.billing.util.IabHelper;
import com.evriren.billing.util.IabResult;
import com.evriren.billing.util.Inventory;
import com.evriren.billing.util.Purchase;
import com.evriren.billing.util.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// PurchaseCenter_impl
//
// Implementation of EvriRen purchasing for Android, based on Google Play In-app Billing.

public class PurchaseCenter_impl_google implements PurchaseCenter_impl_base, IabHelper.OnIabPurchaseFinishedListener, IabHelper.QueryInventoryFinishedListener
{
	/**
	 * Any value other than None means a session is open, and startSession refuses new work until
	 * closeSession resets it.
	 */
	enum Mode
	{
		None, 				// purchase manager does nothing now
		Purchase, 			// purchase manager purchases selected product
		Restore, 			// purchase manager restores purchased products
		GetProductInfo,		// purchase manager sends request for detailed product information
		CollectForgotten	// purchase manager applies forgotten purchases
	}

	// Debug tag, for logging
	protected final static String TAG = "amt_Bil";

	// Init data
	private boolean mInitialParam_subsSupported;

	/**
	 * Both values are passed unchanged to the IabHelper constructor in init.
	 */
	private String mInitialParam_intentName;
	private String mInitialParam_packageName;

	// Member variables	@"In-App Billing" helper object
	private IabHelper mHelper = null;
	/**
	 * Set only by the setup callback in init; startSession and consumePurchase refuse to run while
	 * this is false.
	 */
	private boolean mSupported = false;
	/**
	 * These stay false unless the constructor enabled subscriptions and the helper reported
	 * support after setup succeeded.
	 */
	private boolean mIsSubscriptionSupported = false;
	private boolean mIsSubscriptionUpdateSupported = false;

	/**
	 * The two Requesting lists hold the batch now in flight, and the ToRequest lists hold ids
	 * waiting for later batches.
	 */
	private List<String> mProductsRequesting = new ArrayList<String>();		// List of requesting products without subscriptions
	private List<String> mProductsSubsRequesting = new ArrayList<String>();	// List of requesting products only subscriptions
	private List<String> mProductsToRequest = new ArrayList<String>();		// List of product info requests without subscriptions
	private List<String> mProductsSubsToRequest = new ArrayList<String>();	// List of product subscriptions info requests only subscriptions

	// Requested candidate products data
	private ArrayList<String> mProductsRequestedSkus = new ArrayList<String>();		// Requested ids of products
	/**
	 * These four lists run in parallel: processProductInfos appends one entry to each per SKU, so
	 * index i describes the same product in all of them.
	 */
	private ArrayList<String> mProductsRequestedTitles = new ArrayList<String>();	// Requested titles of products
	private ArrayList<String> mProductsRequestedPrices = new ArrayList<String>();	// Requested prices of products
	private ArrayList<Boolean> mProductsRequestedOwnedSubscriptions = new ArrayList<Boolean>();	// Flags of products are owned (usually for subscriptions by user rights)
	private PurchaseCenter_impl_base.CompleteListener mCompleteListener = null;		// Listener for complete callback

	private Mode mMode = Mode.None;				// Purchase manager current mode (see is busy)
	private long mFinishCallbackAddress = 0;	// Current active session finish callback function address
	private String mProductId;					// Product identifier
	private boolean mProductIsSubscription = false;	// Is current selected product is subscription

	// Forgotten purchases (must be applied but no purchases)
	// Items: @"In-App Billing" helper Purchase object.
	private ArrayList<Purchase> mForgottenPurchases = new ArrayList<Purchase>();

	// Purchases data
	private ArrayList<String> mPurchasingProductsData = new ArrayList<String>();
	/**
	 * Parallel result rows, appended together by applyPurchase and emptied by closeSession or
	 * destroy.
	 */
	private ArrayList<String> mPurchasingItemsData = new ArrayList<String>();
	private ArrayList<byte[]> mPurchasingReceiptsData = new ArrayList<byte[]>();
	private ArrayList<PurchaseCenter_impl_base.PurchaseState> mPurchasingStatesData = new ArrayList<PurchaseCenter_impl_base.PurchaseState>();

	/**
	 * buySubscription only controls whether subscription support is queried; with false, both
	 * subscription getters report false whatever the helper supports.
	 */
	public PurchaseCenter_impl_google(String intentName, String packageName, boolean buySubscription)
	{
		mInitialParam_intentName = intentName;
		mInitialParam_packageName = packageName;
		mInitialParam_subsSupported = buySubscription;
	}

	/**
	 * Builds the helper with the activity's public key and starts asynchronous setup;
	 * onInitializationComplete is called either from the setup callback or from the catch block
	 * when building or starting the helper throws.
	 */
	public void init(final PurchaseCenter_impl_base.CompleteListener completeListener)
	{
		mSupported = false;
		mCompleteListener = completeListener;
		try
		{
			AMTActivity activity = AMTActivity.get();
			mHelper = new IabHelper(activity, activity.getAppPublicKey(), mInitialParam_intentName, mInitialParam_packageName);
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
			{
				public void onIabSetupFinished(IabResult result)
				{
					mSupported = result.isSuccess();

					if (mSupported && mHelper != null)
					{
						mIsSubscriptionSupported = mInitialParam_subsSupported == true ? mHelper.isSubscriptionsSupported() : false;
						mIsSubscriptionUpdateSupported = mInitialParam_subsSupported == true ? mHelper.isSubscriptionUpdateSupported() : false;
					}
					else
					{
						// Print message about purchasing able
						AMTActivity.log(TAG, "Problem setting up In-app Billing: " + result);

						// Response code 3 gets the prompt to update Google Play; any other failure
						// gets the generic notice.
						AMTRoot.showMessageBox("Warning", (result.getResponse() == 3) ? "Your version of Google Play is too old, please update!" : "Purchasing not supported", 0);
					}

					mCompleteListener.onInitializationComplete();
				}
			});
		}
		catch (Exception e)
		{
			mSupported = false;
			mHelper = null;
			AMTActivity.log(TAG, "Exception was thrown while setting up In-app Billing: " + e.getLocalizedMessage());
			AMTRoot.showMessageBox("Warning", "Purchasing not supported", 0);
			mCompleteListener.onInitializationComplete();
		}

		// This runs as soon as startSetup returns, not after setup finishes; sessions stay refused
		// until the callback sets mSupported.
		mMode = Mode.None;
	}

	/**
	 * Disposes the helper and ignores any exception it throws. Then it clears the session fields
	 * and pending purchase rows without calling the listener, so an open session never reports.
	 */
	public void destroy()
	{
		if (mHelper != null)
		{
			try
			{
				mHelper.dispose();
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{

			}
		}
		mHelper = null;
		mMode = Mode.None;
		mProductId = null;
		mFinishCallbackAddress = 0;
		mForgottenPurchases.clear();

		mPurchasingProductsData.clear();
		mPurchasingItemsData.clear();
		mPurchasingReceiptsData.clear();
		mPurchasingStatesData.clear();
	}

	/**
	 * Passes activity results on so the helper can finish a purchase flow it launched; with no
	 * helper the result is dropped.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (mHelper != null)
		{
			mHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}

	public void onStart(AMTActivity activity)
	{
	}

	public void onStop()
	{
	}

	public void onResume()
	{
	}

	public void onPause()
	{
	}

	public boolean isBusy()
	{
		return mMode != Mode.None;
	}

	/**
	 * Copies both id arrays into the pending lists and sends the first batch. It returns false
	 * only when startSession refuses. If the copy or the query throws, the session closes with
	 * what was collected and true is still returned.
	 */
	public boolean requestProductInfo(String[] productIds, String[] subscribtionIds, long finishCallbackAddress)
	{
		if (startSession(Mode.GetProductInfo, finishCallbackAddress, null, null) == false)
		{
			return false;
		}

		try
		{
			mProductsToRequest = new ArrayList<String>(Arrays.asList(productIds));
			mProductsSubsToRequest = new ArrayList<String>(Arrays.asList(subscribtionIds));

			if (requestProductInfoImpl() == false)
			{
				return false;
			}
		}
		catch (Exception e)
		{
			AMTActivity.log(TAG, "Fail to request product info, exception occured: " + e.getLocalizedMessage());
			closeSession();
		}

		return true;
	}

	/**
	 * Returns false unless a product info session is open. Otherwise it moves up to 15 ids into
	 * the in-flight lists, subscriptions first, and fills the remaining room with products.
	 * Example: 4 subscriptions and 20 products pending gives a batch of 4 plus 11, leaving 9
	 * products for the next call from onQueryInventoryFinished.
	 */
	private boolean requestProductInfoImpl()
	{
		if (mMode != Mode.GetProductInfo)
		{
			return false;
		}

		try
		{
			mProductsRequesting.clear();
			mProductsSubsRequesting.clear();

			// Subscriptions go first, so 20 pending subscriptions fill the first batch with 15 of
			// them and no products.
			while (mProductsSubsRequesting.size() < 15 && mProductsSubsToRequest.size() > 0)
			{
				mProductsSubsRequesting.add(mProductsSubsToRequest.get(0));
				mProductsSubsToRequest.remove(0);
			}
			while ((mProductsRequesting.size() + mProductsSubsRequesting.size()) < 15 && mProductsToRequest.size() > 0)
			{
				mProductsRequesting.add(mProductsToRequest.get(0));
				mProductsToRequest.remove(0);
			}
			// The true argument asks for SKU details as well as purchases; the answer arrives in
			// the GetProductInfo branch of onQueryInventoryFinished.
			mHelper.queryInventoryAsync(true, mProductsRequesting, mProductsSubsRequesting, this);
		}
		catch (Exception e)
		{
			AMTActivity.log(TAG, "Fail to request impl product info, exception occured: " + e.getLocalizedMessage());
			closeSession();
		}

		return true;
	}

	public boolean startPurchase(String productId, String itemData, long finishCallbackAddress)
	{
		return startPurchaseImpl(productId, itemData, "", finishCallbackAddress, false);
	}

	/**
	 * The result is handled by the Restore branch of onQueryInventoryFinished, which reports each
	 * owned SKU that has a purchase record as RESTORED.
	 */
	public boolean restorePurchases(long finishCallbackAddress)
	{
		if (startSession(Mode.Restore, finishCallbackAddress, null, null) == false)
		{
			return false;
		}

		try
		{
			mHelper.queryInventoryAsync(this);
		}
		catch (Exception e)
		{
			AMTActivity.log(TAG, "Fail to restore purchases, exception occured: " + e.getLocalizedMessage());
			closeSession();
		}

		return true;
	}

	/**
	 * A non-empty oldProductId is passed to the purchase flow as the SKU being replaced.
	 */
	public boolean startSubscribe(String subscribtionProductId, String itemData, String oldProductId, long finishCallbackAddress)
	{
		return startPurchaseImpl(subscribtionProductId, itemData, oldProductId, finishCallbackAddress, true);
	}

	/**
	 * Runs synchronously. Each stored forgotten purchase becomes a PURCHASED row, because the mode
	 * is CollectForgotten and not Restore. closeSession then reports them all, and with none
	 * stored the listener gets empty arrays.
	 */
	public boolean collectForgotten(long finishCallbackAddress)
	{
		if (startSession(Mode.CollectForgotten, finishCallbackAddress, null, null) == false)
		{
			return false;
		}

		try
		{
			for (int i = 0; i < mForgottenPurchases.size(); i++)
			{
				applyPurchase(true, mForgottenPurchases.get(i));
			}

			closeSession();
			// Clearing after closeSession means each purchase is reported once; if applyPurchase
			// throws, the catch closes the session and keeps the list for a later call.
			mForgottenPurchases.clear();
		}
		catch (Exception e)
		{
			AMTActivity.log(TAG, "Fail to collect forgotten purchases, exception occured: " + e.getLocalizedMessage());
			closeSession();
		}

		return true;
	}

	/**
	 * Works outside the session model and ignores isBusy. It finds the purchase by querying
	 * inventory, consumes it, and reports through onPurchaseConsumed with the given itemData and
	 * callback address. All checks run before reporting, so several failed checks still produce
	 * one callback.
	 */
	public boolean consumePurchase(String productId, String itemData, long finishCallbackAddress)
	{
		// If purchasing is not supported or trasaction address is error
		boolean ok = true;
		if (mSupported == false)
		{
			AMTActivity.log(TAG, "Couldn't consume product, purchasing not supported!");
			ok = false;
		}

		if (finishCallbackAddress == 0)
		{
			AMTActivity.log(TAG, "Couldn't consume product, invalid callback address!");
			ok = false;
		}

		if (AMTActivity.get() == null)
		{
			AMTActivity.log(TAG, "Couldn't consume product, activity not exists!");
			ok = false;
		}

		if (ok == false)
		{
			if (mCompleteListener != null)
			{
				mCompleteListener.onPurchaseConsumed(productId, false, itemData, finishCallbackAddress);
			}
			else
			{
				AMTActivity.log(TAG, "Fail to call callback. Complete listener does not exists!");
			}

			return false;
		}

		try
		{
			AMTActivity.log(TAG, "Consuming start for product: '" + productId);

			IabHelper.QueryInventoryFinishedListener receivedListener = new IabHelper.QueryInventoryFinishedListener()
			{
				public void onQueryInventoryFinished(IabResult result, Inventory inv)
				{
					if (result.isFailure())
					{
						AMTActivity.log(TAG, "Fail to request inventory for consume product: " + result);
					}

					// A failed query still reaches this point; a null inventory or a missing
					// purchase both count as a failed consume.
					if (inv == null || !inv.hasPurchase(productId))
					{
						mCompleteListener.onPurchaseConsumed(productId, false, itemData, finishCallbackAddress);

						return;
					}

					Purchase purchase = inv.getPurchase(productId);
					try
					{
						mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener()
						{
							public void onConsumeFinished(Purchase purchase, IabResult result)
							{
								if (result.isFailure())
								{
									AMTActivity.log(TAG, "Consuming error: " + result + " for product: " + (purchase != null ? purchase.getSku() : "null"));
								}

								mCompleteListener.onPurchaseConsumed(productId, result.isSuccess(), itemData, finishCallbackAddress);
							}
						});
					}
					catch (Exception e)
					{
						AMTActivity.log(TAG, "Consuming exception: " + e.getLocalizedMessage());
						mCompleteListener.onPurchaseConsumed(productId, false, itemData, finishCallbackAddress);
					}
				}
			};

			mHelper.queryInventoryAsync(receivedListener);
		}
		catch (Exception e)
		{
			AMTActivity.log(TAG, "Fail to consume product '" + productId + "', exception occured: " + e.getLocalizedMessage());
			mCompleteListener.onPurchaseConsumed(productId, false, itemData, finishCallbackAddress);
			return false;
		}

		return true;
	}

	/**
	 * After startSession stores the product id, this launches the store purchase flow. The result
	 * returns through onActivityResult into onIabPurchaseFinished. If the launch throws,
	 * closeSession reports the rows collected so far, none at that point, and true is still
	 * returned.
	 */
	boolean startPurchaseImpl(String productId, String itemData, String oldProductId, long finishCallbackAddress, boolean isSubscription)
	{
		if (startSession(Mode.Purchase, finishCallbackAddress, productId, itemData) == false)
		{
			return false;
		}

		try
		{
			mProductIsSubscription = isSubscription;
			// 7552 is the request code of the purchase flow activity
			if (isSubscription)
			{
				// Only a non-empty old id becomes a one-element list; null or an empty string
				// passes null, so no replacement is requested.
				ArrayList<String> skus = (oldProductId != null && oldProductId.length() > 0) ? new ArrayList<String>(Arrays.asList(new String[] { oldProductId })) : null;
				mHelper.launchPurchaseFlow(AMTActivity.get(), productId, "subs", skus, 7552, this, itemData);
			}
			else
			{
				mHelper.launchPurchaseFlow(AMTActivity.get(), productId, "inapp", null, 7552, this, itemData);
			}
		}
		catch (Exception e)
		{
			AMTActivity.log(TAG, "Fail to start purchase for '" + productId + "', exception occured: " + e.getLocalizedMessage());
			closeSession();
		}

		return true;
	}

	/**
	 * Runs every check before deciding, so each failure is logged. On failure it reports an empty
	 * or canceled result straight to the listener, not through closeSession, so an open session's
	 * state is left untouched. On success it stores the mode, callback address and product id that
	 * the async handlers and closeSession read later.
	 */
	boolean startSession(Mode mode, long finishCallbackAddress, String productId, String itemData)
	{
		AMTActivity.log(TAG, "Starting session for mode '" + mode + "'" + (productId != null ? " and product '" + productId + "'" : ""));

		// Validate initial data
		boolean ok = true;
		if (mSupported == false)
		{
			AMTActivity.log(TAG, "Couldn't start session, purchasing not supported!");
			ok = false;
		}

		if (this.isBusy())
		{
			AMTActivity.log(TAG, "Couldn't start session, because purchase manager is busy! Mode: " + mMode);
			ok = false;
		}

		// None is the only enum value this check rejects.
		if (!(mode == Mode.Purchase || mode == Mode.Restore || mode == Mode.GetProductInfo || mode == Mode.CollectForgotten))
		{
			AMTActivity.log(TAG, "Couldn't start session, invalid mode!");
			ok = false;
		}
		if (finishCallbackAddress == 0)
		{
			AMTActivity.log(TAG, "Couldn't start session, invalid callback address!");
			ok = false;
		}
		// itemData may be empty but not null; startPurchaseImpl passes it as the last argument of
		// launchPurchaseFlow.
		if (mode == Mode.Purchase && (productId == null || productId.equals("") || itemData == null))
		{
			AMTActivity.log(TAG, "Invalid params for purchasing!");
			ok = false;
		}

		if (AMTActivity.get() == null)
		{
			AMTActivity.log(TAG, "Couldn't continue, activity not exists!");
			ok = false;
		}

		if (ok == false)
		{
			if (mCompleteListener != null)
			{
				if (mode == Mode.Purchase)
				{
					// When both purchase arguments exist, the caller gets one CANCELED row that
					// echoes them with an empty receipt, so it can match the failure to its
					// request.
					if (productId != null && itemData != null)
					{
						mCompleteListener.onPurchaseFinish(new String[] { productId }, new PurchaseCenter_impl_base.PurchaseState[] { PurchaseCenter_impl_base.PurchaseState.CANCELED }, new String[] { itemData }, new byte[][] { new byte[0] }, finishCallbackAddress);
					}
					else
					{
						mCompleteListener.onPurchaseFinish(new String[0], new PurchaseCenter_impl_base.PurchaseState[0], new String[0], new byte[0][], finishCallbackAddress);
					}
				}
				else if (mode == Mode.CollectForgotten || mode == Mode.Restore)
				{
					mCompleteListener.onPurchaseFinish(new String[0], new PurchaseCenter_impl_base.PurchaseState[0], new String[0], new byte[0][], finishCallbackAddress);
				}
				else if (mode == Mode.GetProductInfo)
				{
					mCompleteListener.onRequestProductInfoFinish(new String[0], new String[0], new String[0], new boolean[0], finishCallbackAddress);
				}
				else
				{
					AMTActivity.log(TAG, "Fail to call callback. Unknown mode: " + mode);
				}
			}
			else
			{
				AMTActivity.log(TAG, "Fail to call callback. Complete listener does not exists!");
			}

			return false;
		}
		mMode = mode;
		mFinishCallbackAddress = finishCallbackAddress;
		mProductId = productId;

		return true;
	}

	/**
	 * Appends one row to the four purchasing lists. The state is RESTORED only while the mode is
	 * Restore, so collected forgotten purchases and purchases found in Purchase mode come out
	 * PURCHASED, and a false flag gives CANCELED. Without a purchase object the row uses the
	 * session product id with an empty payload and receipt; with neither, the id is the string
	 * "null" and the state stays CANCELED.
	 */
	private void applyPurchase(boolean isSuccess, Purchase purchase)
	{
		// Check product id
		String productId = purchase != null ? purchase.getSku() : mProductId;
		PurchaseState purchaseState = PurchaseState.CANCELED;
		String developerPayload = "";
		String receipt = "";

		if (productId != null)
		{
			purchaseState = isSuccess ? (mMode == Mode.Restore ? PurchaseState.RESTORED : PurchaseState.PURCHASED) : PurchaseState.CANCELED;

			if (purchase != null)
			{            	
				developerPayload = purchase.getDeveloperPayload();

				// Create receipt for google play
				// receiptStr = base64(signature) "|" base64(json)
				receipt = Base64.encodeToString(purchase.getSignature().getBytes(), Base64.DEFAULT) + "|" + Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.DEFAULT);
			}
		}

		// Keeps null out of the product list so the four lists stay the same length when
		// closeSession converts them.
		if (productId == null) productId = "null";
		mPurchasingProductsData.add(productId);
		mPurchasingStatesData.add(purchaseState);
		mPurchasingItemsData.add(developerPayload);
		mPurchasingReceiptsData.add(receipt.getBytes());
	}

	/**
	 * Every session ends here. The collected lists are turned into arrays for the listener, chosen
	 * by mode, before they are cleared, because the arrays are built from them. State is then
	 * reset to None even if the listener threw, and with mode None nothing is reported but the
	 * state is still cleared.
	 */
	private void closeSession()
	{
		try
		{
			if (mCompleteListener != null)
			{
				if (mMode == Mode.Purchase || mMode == Mode.Restore || mMode == Mode.CollectForgotten)
				{
					String[] productIds = mPurchasingProductsData.toArray(new String[mPurchasingProductsData.size()]);
					PurchaseState[] purchaseStates = mPurchasingStatesData.toArray(new PurchaseState[mPurchasingStatesData.size()]);
					String[] itemDatas = mPurchasingItemsData.toArray(new String[mPurchasingItemsData.size()]);
					byte[][] receiptData = mPurchasingReceiptsData.toArray(new byte[mPurchasingReceiptsData.size()][]);

					mCompleteListener.onPurchaseFinish(productIds, purchaseStates, itemDatas, receiptData, mFinishCallbackAddress);
				}
				else if (mMode == Mode.GetProductInfo)
				{
					// Unboxed by hand because toArray cannot produce a primitive boolean array.
					boolean[] owneds=new boolean[mProductsRequestedOwnedSubscriptions.size()];
					for (int i=0; i< mProductsRequestedOwnedSubscriptions.size(); i++)
					{
						owneds[i]=mProductsRequestedOwnedSubscriptions.get(i);
					}

					mCompleteListener.onRequestProductInfoFinish(mProductsRequestedSkus.toArray(new String[mProductsRequestedSkus.size()]), mProductsRequestedTitles.toArray(new String[mProductsRequestedTitles.size()]), mProductsRequestedPrices.toArray(new String[mProductsRequestedPrices.size()]), owneds, mFinishCallbackAddress);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();

			AMTActivity.log(TAG, "Exception '" + e.getLocalizedMessage() + "' was thrown while call complete listener!");
		}

		mProductsToRequest.clear();
		mProductsSubsToRequest.clear();
		mProductsRequesting.clear();
		mProductsSubsRequesting.clear();

		mProductsRequestedSkus.clear();
		mProductsRequestedTitles.clear();
		mProductsRequestedPrices.clear();
		mProductsRequestedOwnedSubscriptions.clear();

		mPurchasingProductsData.clear();
		mPurchasingStatesData.clear();
		mPurchasingItemsData.clear();
		mPurchasingReceiptsData.clear();

		mFinishCallbackAddress = 0;
		mProductId = null;
		mProductIsSubscription = false;
		mMode = Mode.None;
	}

	/**
	 * Response 0, or 7 with a purchase object, records a successful row, and any other code
	 * records a CANCELED row. For 7 without a purchase object the session stays open while a
	 * purchases-only query for the product runs; the Purchase branch of onQueryInventoryFinished
	 * then finishes it. With neither a purchase nor a stored id, the session closes with no rows.
	 */
	public void onIabPurchaseFinished(IabResult result, Purchase purchase)
	{
		try
		{
			// Check product id
			String productId = purchase != null ? purchase.getSku() : mProductId;
			boolean isFinish = true;

			if (productId != null)
			{
				AMTActivity.log(TAG, "Purchase finished for product: " + productId + ", purchase state: " + (purchase != null ? IabHelper.getResponseDesc(purchase.getPurchaseState()) : "null"));

				// Validate purchased data
				if (purchase == null || result.isSuccess() == false)
				{
					AMTActivity.log(TAG, "Error purchasing: " + result);
				}

				int response = result.getResponse();

				if (response == 0)
				{
					// Result OK: collect transaction data
					applyPurchase(true, purchase);
				}
				else if (response == 7)
				{
					// Item already owned
					if (purchase == null)
					{
						AMTActivity.log(TAG, "Item already owned, but purchase is null, requesting inventory...");

						isFinish = false;

						// isFinish was cleared just above so closeSession is skipped here; the
						// false argument asks for purchases without details.
						mHelper.queryInventoryAsync(false, new ArrayList<String>(Arrays.asList(new String[] { productId })), null, this);
					}
					else
					{
						// Collect transaction data
						applyPurchase(true, purchase);
					}
				}
				else
				{
					// Collect transaction data with canceled state
					applyPurchase(false, purchase);
				}
			}

			if (isFinish == true)
			{
				closeSession();
			}
		}
		catch (Exception e)
		{
			AMTActivity.log(TAG, "Exception '" + e.getLocalizedMessage() + "' was thrown while call onIabPurchaseFinished!");
			closeSession();
		}
	}

	/**
	 * Shared by product info, restore and the already-owned follow-up in a purchase, and chosen by
	 * mMode. In None or CollectForgotten mode nothing happens, and a null listener also returns
	 * early, which leaves the session open.
	 */
	public void onQueryInventoryFinished(IabResult result, Inventory inv)
	{
		if (mCompleteListener == null)
		{
			AMTActivity.log(TAG, "Fail to prcess onQueryInventoryFinished! mCompleteListener == null!");

			return;
		}

		if (mMode == Mode.GetProductInfo)
		{
			try
			{
				if (result.isFailure())
				{
					AMTActivity.log(TAG, "Get product info request was failed: " + result);
				}

				if (inv != null)
				{
					if (mProductsRequesting.size() > 0)
					{
						processProductInfos(mProductsRequesting, inv);
					}
					mProductsRequesting.clear();
					if (mProductsSubsRequesting.size() > 0)
					{
						processProductInfos(mProductsSubsRequesting, inv);
					}
					mProductsSubsRequesting.clear();

					// Each finished batch starts the next until both pending lists are empty. For
					// example, 40 ids make three queries (15, 15, 10) and one listener call.
					if (mProductsToRequest.size() > 0 || mProductsSubsToRequest.size() > 0)
					{
						requestProductInfoImpl();
					}
					else
					{
						closeSession();
					}
				}
				else
				{
					// A null inventory ends the session with whatever earlier batches collected.
					closeSession();
				}
			}
			catch (Exception e)
			{
				AMTActivity.log(TAG, "Exception '" + e.getLocalizedMessage() + "' was thrown while call onQueryInventoryFinished for restore!");
				closeSession();
			}
		}
		else if (mMode == Mode.Restore)
		{
			try
			{
				if (result.isFailure())
				{
					AMTActivity.log(TAG, "Restore request was failed: " + result);
				}

				if (inv != null)
				{
					// Only owned SKUs that also have a purchase record produce rows.
					List<String> skus = inv.getAllOwnedSkus();
					for (int i = 0; i < skus.size(); i++)
					{
						String sku = skus.get(i);

						if (inv.hasPurchase(sku))
						{
							// Collect transaction data with success state
							applyPurchase(true, inv.getPurchase(sku));
						}
					}
				}

				closeSession();
			}
			catch (Exception e)
			{
				AMTActivity.log(TAG, "Exception '" + e.getLocalizedMessage() + "' was thrown while call onQueryInventoryFinished for restore!");
				closeSession();
			}
		}
		else if (mMode == Mode.Purchase)
		{
			try
			{
				if (result.isFailure())
				{
					AMTActivity.log(TAG, "Query purchase request was failed: " + result);
				}
				else
				{
					// A failed query, a null inventory or a null product id adds no row, so
					// closeSession reports empty arrays.
					if (inv != null && mProductId != null)
					{
						if (inv.hasPurchase(mProductId))
						{
							applyPurchase(true, inv.getPurchase(mProductId));
						}
						else
						{
							AMTActivity.log(TAG, "Query purchase request was failed, purchase not found for product: " + mProductId);
							applyPurchase(false, null);
						}
					}
				}

				closeSession();
			}
			catch (Exception e)
			{
				AMTActivity.log(TAG, "Exception '" + e.getLocalizedMessage() + "' was thrown while call onQueryInventoryFinished for purchase!");
				closeSession();
			}
		}
	}

	// Process product infos
	// Parameters:
	// productsSkuList - products SKU list to process
	// inv - queried inventory
	void processProductInfos(List<String> productsSkuList, Inventory inv)
	{
		// Purchases found here may be kept in mForgottenPurchases for collectForgotten, depending
		// on item type and auto-renewal, and indexOf stops duplicates across batches. Every SKU
		// gets one row in the requested lists whether or not it has a purchase or details.
		for (int i = 0; i < productsSkuList.size(); i++)
		{
			String sku = productsSkuList.get(i);

			// Process forgotten items
			boolean needAdd = false;
			if (inv.hasPurchase(sku))
			{
				Purchase purchase = inv.getPurchase(sku);

				if (purchase != null && purchase.getItemType() == "inapp" && mForgottenPurchases.indexOf(purchase) < 0)
				{
					AMTActivity.log(TAG, "Forgotten purchase found for product: " + sku + ", state: " + IabHelper.getResponseDesc(purchase.getPurchaseState()));

					mForgottenPurchases.add(purchase);
				}
				else if (purchase != null && purchase.getItemType() == "subs" && purchase.isAutoRenewing() == true)
				{
					// Automatic renewable subscription
					needAdd = true;
				}

				if (needAdd == true && mForgottenPurchases.indexOf(purchase) < 0)
				{
					AMTActivity.log(TAG, "Purchased subscription found for product: " + sku + ", state: " + IabHelper.getResponseDesc(purchase.getPurchaseState()));
					mForgottenPurchases.add(purchase);
				}
			}

			Purchase purchase = inv.getPurchase(sku);
			if (purchase != null)
			{
				AMTActivity.log(TAG, "Product with name " + sku + "has state: " + IabHelper.getResponseDesc(purchase.getPurchaseState()));
			}

			// Missing details leave the title and price empty, but the SKU is still listed, which
			// keeps the four lists aligned.
			boolean has = inv.hasDetails(sku);
			String productTitle = "";
			String productPrice = "";
			if (has)
			{
				SkuDetails details = inv.getSkuDetails(sku);
				productTitle = details.getTitle();
				productPrice = details.getPrice();
			}

			mProductsRequestedSkus.add(sku);
			mProductsRequestedTitles.add(productTitle);
			mProductsRequestedPrices.add(productPrice);
			// The owned flag is true only when the auto-renewing subscription branch set needAdd
			// for this SKU.
			mProductsRequestedOwnedSubscriptions.add(needAdd);
		}
	}

	// Purchase subscription is supported
	public boolean purchaseIsSubscriptionSupported()
	{
		// Stays false until setup succeeds with subscriptions enabled in the constructor.
		return mIsSubscriptionSupported;
	}

	// Purchase subscription is update supported
	public boolean purchaseIsSubscriptionUpdateSupported()
	{
		return mIsSubscriptionUpdateSupported;
	}
}
