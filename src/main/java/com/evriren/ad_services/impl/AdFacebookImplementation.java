/*
 * Wraps a Facebook rewarded video ad behind the IAdService interface, holding at most one ad
 * object at a time. loadVideo replaces any earlier ad and registers this object as its listener.
 * onAdLoaded records the placement so hasAd can answer, while onError only reports the ad as
 * unavailable. show clears that record and plays the ad, and the reward flag set on completion
 * goes to the listener when the video closes.
 */
package com.evriren.ad_services.impl;

import android.content.Intent;

import com.evriren.AMTActivity;
import com.evriren.ad_services.AdServiceType;
import com.evriren.ad_services.IAdService;
import com.evriren.ad_services.IAdServiceListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

public class AdFacebookImplementation implements IAdService, RewardedVideoAdListener
{
	private final String TAG = "AdFacebookImplementation";
	private IAdServiceListener mAdListener = null;
	
	private boolean mNeedReward = false;
	
	private RewardedVideoAd mAd = null;
	
	/**
	 * Empty means no ad is known to be ready; it is set only from the placement id of a loaded ad.
	 */
	private String mLoadedUnitId = "";
	
	@Override public void pause() {}
	@Override public void resume() {}
	@Override
	public void destroy() {
		AMTActivity amt = AMTActivity.get();
		if ( amt != null && mAd != null)
			mAd.destroy();
	}
	
	@Override
	public boolean show(String unitID){
		if (mAd != null){
			// Cleared before the loaded check, so hasAd returns false after any show call until
			// the next load completes.
			mLoadedUnitId = "";
			if (mAd.isAdLoaded()){
				mNeedReward = false;
				mAd.show();
				return true;
			}
		}
		return false;
	}

	@Override
	public void addAdServiceListener(IAdServiceListener listener) {
		mAdListener = listener;
	}

	@Override
	public void onError(Ad ad, AdError error) {
		if (mAdListener != null) mAdListener.onAdAvailabilityChange(false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onAdLoaded(Ad ad) {
		mLoadedUnitId = ad.getPlacementId();
		if (mAdListener != null) mAdListener.onAdAvailabilityChange(true);
	}

	@Override
	public void onAdClicked(Ad ad) {
	}

	@Override
	public void onLoggingImpression(Ad ad) {
	}

	@Override
	public void onRewardedVideoClosed() {
		if (mAdListener != null) mAdListener.onAdFinished(mNeedReward);
	}

	@Override
	public void onRewardedVideoCompleted() {
		mNeedReward = true;
	}

	@Override
	public void setAdvertisingId(String value) 
	{
	}
	
	
	@Override
	public void loadVideo(String unitID) {
		final AMTActivity amt = AMTActivity.get();
		if (amt != null){
			if (mAd != null) mAd.destroy();
			
			mLoadedUnitId = "";
			mAd = new RewardedVideoAd(amt.getApplicationContext(), unitID);
			mAd.setAdListener(this);
			mAd.loadAd(); 
		}
	}
	
	@Override
	public boolean hasAd(String unitID){
		// An empty unitID asks whether any ad is ready; otherwise the ready placement must match
		// it exactly.
		if (unitID.isEmpty()){
			return !mLoadedUnitId.isEmpty();
		}
		else return mLoadedUnitId.equals(unitID);
	}
	
	@Override
	public AdServiceType getType() {
		return AdServiceType.asFacebook;
	}
}
