/*
 * Facebook login, logout, sharing and purchase logging, plus activity life cycle hooks; login,
 * logout and sharing take a completion callback address.
 */
package com.evriren.facebook;

import android.content.Intent;

public interface FacebookManager_impl_base
{
	void onStart();
	void onStop();
	void onResume();
	void onPause();
	void onActivityResult(int requestCode, int resultCode, Intent data);
	void doLogin(long completeCallbackAddress);
	void doLogout(long completeCallbackAddress);
	void doShare(String url, String imagePath, long completeCallbackAddress);
	void logPurchase(double price, String inAppId);
}
