/*
 * Backs the Facebook manager with app-event logging: the constructor activates app events and
 * creates a logger and a callback manager, and logPurchase sends purchase events. Activity results
 * go to the callback manager, and any exception it throws is posted to the game thread as an error
 * map. onResult clears the pending address and action, turns the user data into plist bytes and
 * hands them to the native side on the game thread.
 */
package com.evriren.facebook;

import android.content.Intent;
import android.os.Bundle;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;
import com.facebook.CallbackManager;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

import xmlwise.Plist;

public class FacebookManager_impl_analytics implements FacebookManager_impl_base {

	// /////////////// Permissions Block ////////////////////

	static final String msLoginPermissions[] = { "public_profile", "email" };

	static final String msSharePermissions[] = { "publish_actions" };

	// /////////////// Attributes ////////////////////

	long mCompleteCallbackAddress = 0;

	/**
	 * aNum marks that no action is in progress; onResult resets the state to it.
	 */
	enum Action { Login, Logout, ShareContent,  aNum } 
	Action mAction = Action.aNum;

	boolean mCanChangeAction = false;

	CallbackManager mCallbackManager;

	AppEventsLogger mLogger;
	// /////////////// Statics ////////////////////

	static final String TAG = "amtFB";

	// /////////////// Constructors ////////////////////

	public FacebookManager_impl_analytics() {
		// App events are activated with the Application, while the logger below is bound to the
		// activity itself.
		AppEventsLogger.activateApp(AMTActivity.get().getApplication());
		mCanChangeAction = true;
		mLogger = AppEventsLogger.newLogger(AMTActivity.get());
		mCallbackManager = CallbackManager.Factory.create();
	}

	// /////////////// App Events ////////////////////

	@Override
	public void onStart() {
		mCanChangeAction = true;
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		AMTActivity activity = AMTActivity.get();
		if (activity == null)
			return;
		
		try {
			mCallbackManager.onActivityResult(requestCode, resultCode, intent);
		} catch (final Exception exc) {
			activity.runInGameThread(new java.lang.Runnable() {
				@Override
				public void run() {
					onException(mAction.ordinal(), exc);
				}
			});
		}

	}

	// /////////////// Actions ////////////////////

	@Override
	public void doLogin(long completeCallbackAddress) {
	}

	@Override
	public void doLogout(long completeCallbackAddress) {
	}

	@Override
	public void doShare(String url, String imagePath,
			long completeCallbackAddress) {
		
	}

	void doShareImpl(String url, String imagePath) {
		
	}

	@Override
	public void logPurchase(double price, String inAppId) {
		Bundle bundle = new Bundle();
		// A null id is logged as an empty content id, so the bundle always carries the key.
		if (inAppId == null)
			inAppId = "";
		bundle.putString("fb_content_id", inAppId);
		
		// BigDecimal.valueOf goes through Double.toString, so a price of 0.99 is logged as exactly
		// 0.99 rather than its binary expansion; the currency is always USD.
		mLogger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance("USD"), bundle);
	}
	
	// /////////////// Utils ////////////////////

	private void onException(int result, Exception exc) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("error", exc.getMessage());
		onResult(result, false, map);
	}

	public void onResult(final int result, final boolean success,
			final Object userData) {
		AMTActivity activity = AMTActivity.get();
		if (activity == null)
			return;

		// The address is copied before being cleared, so the posted task still reports to the
		// caller that was pending even after the field is reset for the next action.
		final long completeCallbackAddress = mCompleteCallbackAddress;
		mCompleteCallbackAddress = 0;
		mAction = Action.aNum;
		mCanChangeAction = true;

		// A null userData gives null data and a length of 0 in the native call.
		final String strData = (userData != null) ? Plist.toPlist(userData)
				: null;
		final byte[] data = (strData != null) ? strData.getBytes() : null;

		activity.runInGameThread(new java.lang.Runnable() {
			@Override
			public void run() {
				AMTRoot.onFacebookResult(success,
						completeCallbackAddress, data,
						(data != null) ? data.length : 0);
			}
		});
	}

}
