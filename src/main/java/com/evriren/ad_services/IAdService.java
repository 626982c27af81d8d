/*
 * An ad service: activity life cycle, loading, checking and showing ads by unit id, a listener,
 * and its type.
 */
package com.evriren.ad_services;

import android.content.Intent;

public interface IAdService
{
	void pause();
	void resume();
	void destroy();
	boolean show(String unitID);
	void addAdServiceListener(IAdServiceListener listener);
	void onActivityResult(int requestCode, int resultCode, Intent data);
	void setAdvertisingId(String value);
	void loadVideo(String unitID);
	boolean hasAd(String unitID);
	AdServiceType getType();
}
