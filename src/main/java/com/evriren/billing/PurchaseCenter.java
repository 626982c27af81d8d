/*
 * Fronts the billing implementation supplied by the activity and relays its results to the game.
 * Each request method returns false when no implementation exists; otherwise it hands the request
 * and its native callback address to the observer. Completion callbacks from the observer arrive
 * through the CompleteListener methods. They are posted to the game thread for AMTRoot, carrying
 * the same callback address back. The initialization callback runs at once when no observer
 * exists, and otherwise once, when the observer reports that it has finished initializing.
 */
package com.evriren.billing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;
import com.evriren.billing.PurchaseCenter_impl_base.CompleteListener;
import com.evriren.billing.PurchaseCenter_impl_base.PurchaseState;

public class PurchaseCenter implements CompleteListener
{
	protected static final String	TAG					= "amt_Bil";
	protected static final String	RESTORE_KEY			= "purchasesRestored";

	public static final int			DIALOG_CANNOT_CONNECT_ID		= 1;
	public static final int			DIALOG_BILLING_NOT_SUPPORTED_ID	= 2;

	// Active purchase observer
	private PurchaseCenter_impl_base mPurchaseObserver = null;
	/**
	 * Held until onInitializationComplete runs it, then null, so it fires at most once.
	 */
	private Runnable mInitializationFinishCallback = null;

	public PurchaseCenter(Runnable finishCallback)
	{
		final AMTActivity amt = AMTActivity.get();
		if (amt != null)
			mPurchaseObserver = amt.getPurchaseObserverImpl();

		if (mPurchaseObserver != null)
		{
			mInitializationFinishCallback = finishCallback;
			// init receives this object so the observer can report back through the
			// CompleteListener methods.
			mPurchaseObserver.init(this);
			
			// The activity may already be started or resumed when the observer is created, so
			// those lifecycle calls are replayed here; amt is non-null in this branch because the
			// observer can only come from it.
			if(amt.isStarted()) mPurchaseObserver.onStart(amt);
			if(amt.isActivated()) mPurchaseObserver.onResume();
		}
		else
		{
			if (finishCallback != null)
				finishCallback.run();
		}
	}

	
	public void destroy()
	{
		if(mPurchaseObserver != null)
		{
			mPurchaseObserver.destroy();
		}
	}

	public void onStart(AMTActivity activity)
	{
		if(mPurchaseObserver != null)
		{
			mPurchaseObserver.onStart(activity);
		}
	}

	public void onStop()
	{
		if(mPurchaseObserver != null)
		{
			mPurchaseObserver.onStop();
		}
	}
	
	public void onResume()
	{
		if(mPurchaseObserver != null)
		{
			mPurchaseObserver.onResume();
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(mPurchaseObserver != null)
		{
			mPurchaseObserver.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Builds a warning dialog that cannot be cancelled and is closed through its OK button, which
	 * has no click action.
	 */
	public static Dialog createDialog(int titleId, int messageId)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(AMTActivity.get());
		builder.setTitle(titleId);
		builder.setIcon(android.R.drawable.stat_sys_warning);
		builder.setMessage(messageId);
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok, null);
		return builder.create();
	}

	public boolean requestProductInfo(String[] skuIds, String[] tags, long finishCallbackAddress)
	{
		if(mPurchaseObserver == null) return false;
		return mPurchaseObserver.requestProductInfo(skuIds, tags, finishCallbackAddress);
	}

	public boolean startPurchase(String skuId, String tag, long finishCallbackAddress)
	{
		if(mPurchaseObserver == null) return false;
		return mPurchaseObserver.startPurchase(skuId, tag, finishCallbackAddress);
	}
	
	public boolean consumePurchase(String skuId, String tag, long finishCallbackAddress)
	{
		if(mPurchaseObserver == null) return false;
		return mPurchaseObserver.consumePurchase(skuId, tag, finishCallbackAddress);
	}
	
	public boolean restorePurchases(long finishCallbackAddress)
	{
		if(mPurchaseObserver == null) return false;
		return mPurchaseObserver.restorePurchases(finishCallbackAddress);
	}
	
	public boolean startSubscribe(String sku_product, String tag_product, String sku_old, long finishCallbackAddress)
	{
		if(mPurchaseObserver == null) return false;
		return mPurchaseObserver.startSubscribe(sku_product, tag_product, sku_old, finishCallbackAddress);
	}
	
	public boolean collectForgotten(long finishCallbackAddress)
	{
		if(mPurchaseObserver == null) return false;
		return mPurchaseObserver.collectForgotten(finishCallbackAddress);
	}
	
	// implementation of CompleteListener
	@Override
	public void onInitializationComplete()
	{
		if (mInitializationFinishCallback != null)
		{
			mInitializationFinishCallback.run();
			// Cleared after running so that a repeated completion report does not run it again.
			mInitializationFinishCallback = null;
		}
	}
	
	@Override
	public void onRequestProductInfoFinish(final String[] skuIds, final String[] titles, final String[] prices,
			final boolean[] subArray, final long finishCallbackAddress)
	{
		final AMTActivity amt = AMTActivity.get();
		if(amt == null) return;
		amt.runInGameThread(new Runnable()
		{
			@Override
			public void run()
			{
				AMTRoot.onPurchaseRequestProductInfoFinish(skuIds, titles, prices, subArray, finishCallbackAddress);
			}
		});
	}

	@Override
	public void onPurchaseFinish(final String[] skuIds, PurchaseState[] states, final String[] devPayloads, final byte[][] receipts,
			final long finishCallbackAddress)
	{
		// Converts each state to an int for the native side: PURCHASED gives 1, RESTORED gives 2
		// and every other state gives 0. For example, PURCHASED, RESTORED, PURCHASED becomes 1, 2,
		// 1.
		final int[] extraData = new int[states.length];
		for(int i = 0; i < states.length; ++i)
		{
			int res = 0;
			if(states[i] == PurchaseState.PURCHASED) {
				res = 1;
			} else if(states[i] == PurchaseState.RESTORED) {
				res = 2;
			}
			extraData[i] = res;
		}
		
		final AMTActivity amt = AMTActivity.get();
		// Results are dropped without notice when no activity exists, since the game-thread post
		// needs it.
		if(amt == null) return;
		amt.runInGameThread(new Runnable()
		{
			@Override
			public void run()
			{
				AMTRoot.onPurchaseFinish(skuIds, extraData, devPayloads, receipts, finishCallbackAddress);
			}
		});
	}
	
	@Override
	public void onPurchaseConsumed(final String skuId, final boolean success, final String devPayload, final long finishCallbackAddress)
	{
		final AMTActivity amt = AMTActivity.get();
		if(amt == null) return;
		amt.runInGameThread(new Runnable()
		{
			@Override
			public void run()
			{
				AMTRoot.onPurchaseConsumed(skuId, success, devPayload, finishCallbackAddress);
			}
		});
	}
	
	public boolean purchaseIsSubscriptionSupported()
	{
		if(mPurchaseObserver == null) return false;
		return mPurchaseObserver.purchaseIsSubscriptionSupported();
	}
	
	public boolean purchaseIsSubscriptionUpdateSupported()
	{
		if(mPurchaseObserver == null) return false;
		return mPurchaseObserver.purchaseIsSubscriptionUpdateSupported();
	}
}
