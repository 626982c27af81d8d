/*
 * Store purchases behind one interface: init with a CompleteListener, pass on the activity life
 * cycle and results, then ask for product info, purchases, consumes, restores and subscriptions.
 * Requests return a boolean and take a finishCallbackAddress, and the listener's result methods
 * each carry such an address back with their results.
 */
package com.evriren.billing;

import android.content.Intent;

import com.evriren.AMTActivity;

public interface PurchaseCenter_impl_base
{
	/**
	 * The state of each purchase reported to onPurchaseFinish.
	 */
	enum PurchaseState
	{
		PURCHASED,
		CANCELED,
		RESTORED
	}

	interface CompleteListener
	{
		void onInitializationComplete();
		/**
		 * Product info arrives as separate arrays of ids, titles, prices and subArray flags.
		 */
		void onRequestProductInfoFinish(String[] skuIds, String[] titles, String[] prices, boolean[] subArray, long finishCallbackAddress);
		void onPurchaseFinish(String[] skuIds, PurchaseState[] states, String[] devPayloads, byte[][] receipts, long finishCallbackAddress);
		void onPurchaseConsumed(String skuId, boolean success, String devPayload, long finishCallbackAddress);
	}

	void init(CompleteListener completeListener);
	void destroy();
	void onStart(AMTActivity activity);
	void onStop();
	void onResume();
	void onActivityResult(int requestCode, int resultCode, Intent data);
	boolean requestProductInfo(String[] productIds, String[] subscribtionIds, long finishCallbackAddress);
	boolean startPurchase(String productId, String itemData, long finishCallbackAddress);
	boolean consumePurchase(String productId, String itemData, long finishCallbackAddress);
	boolean restorePurchases(long finishCallbackAddress);
	boolean startSubscribe(String subscribtionProductId, String itemData, String oldProductId, long finishCallbackAddress);
	boolean collectForgotten(long finishCallbackAddress);
	boolean purchaseIsSubscriptionSupported();
	boolean purchaseIsSubscriptionUpdateSupported();
}
