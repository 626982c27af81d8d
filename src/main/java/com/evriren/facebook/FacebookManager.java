/*
 * Forwards Facebook login, logout, sharing, purchase logging and lifecycle events to the
 * implementation the current activity supplies; every call does nothing when there is none.
 */
package com.evriren.facebook;

import android.content.Intent;

import com.evriren.AMTActivity;

public class FacebookManager {

	FacebookManager_impl_base mImpl;

	public FacebookManager() {
		AMTActivity activity = AMTActivity.get();
		if (activity != null) {
			mImpl = activity.getFacebookManagerImpl();
		}
		// A manager built after the activity has already started or resumed would miss those
		// events, so the constructor replays them once, start before resume.
		if (mImpl != null) {
			if (activity.isStarted())
				mImpl.onStart();
			if (activity.isActivated())
				mImpl.onResume();
		}
	}

	public void onStart() {
		if (mImpl != null)
			mImpl.onStart();
	}

	public void onStop() {
		if (mImpl != null)
			mImpl.onStop();
	}

	public void onResume() {
		if (mImpl != null)
			mImpl.onResume();
	}

	public void onPause() {
		if (mImpl != null)
			mImpl.onPause();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mImpl != null)
			mImpl.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The long is a callback address handed through to the implementation unchanged.
	 */
	public void doLogin(long completeCallbackAddress) {
		if (mImpl != null)
			mImpl.doLogin(completeCallbackAddress);
	}

	public void doLogout(long completeCallbackAddress) {
		if (mImpl != null)
			mImpl.doLogout(completeCallbackAddress);
	}

	public void doShare(String url, String imagePath,
			long completeCallbackAddress) {
		if (mImpl != null)
			mImpl.doShare(url, imagePath, completeCallbackAddress);
	}
	
	public void logPurchase(double price, String inAppId)  {
		if (mImpl != null)
			mImpl.logPurchase(price, inAppId);
	}

}
