/*
 * Wraps the Google Mobile Ads rewarded video instance behind IAdService. The constructor checks
 * the configured app id against a string resource, initializes the SDK and attaches this object as
 * the listener, so an instance must be built while an AMTActivity exists. loadVideo remembers the
 * requested unit, and onRewardedVideoAdLoaded promotes it to the loaded unit that hasAd checks;
 * show clears it before playing. onRewarded sets the reward flag that onRewardedVideoAdClosed
 * reports to the listener, and pause, resume and destroy forward the activity lifecycle to the
 * SDK.
 */
package com.evriren.ad_services.impl;

import android.content.Intent;

import com.evriren.AMTActivity;
import com.evriren.ad_services.AdServiceType;
import com.evriren.ad_services.AdServicesHelper;
import com.evriren.ad_services.IAdService;
import com.evriren.ad_services.IAdServiceListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class AdMobImplementation implements IAdService, RewardedVideoAdListener
{
	private final String		TAG	= "AdMobImplementation";
	private IAdServiceListener	mAdListener	= null;
	
	private boolean	mNeedReward = false;
	
	private RewardedVideoAd mAd = null;
	
	/**
	 * Unit asked for by the latest loadVideo; the load callback carries no unit id, so this is the
	 * value copied into mLoadedUnitId.
	 */
	private String mCurrentUnitId = "";
	private String mLoadedUnitId = "";
	
	public AdMobImplementation()
	{
		AMTActivity amt = AMTActivity.get();
		
		// Element 0 of the service parameters is used as the app id.
		String[] params = AdServicesHelper.getParams(getType());
		AMTActivity.log(TAG, "AdMob APP ID " + params[0]);
		
		String test_app_id = "";
		int id = amt.getRValue("string.admob_app_id");
		if (id >= 0) {
			test_app_id = amt.getString(id);
		}
		
		// Construction fails unless the configured app id equals the admob_app_id string resource.
		if (!params[0].equals(test_app_id))
			throw new RuntimeException("AdMob app_id is invalid!");
		
		MobileAds.initialize(amt, params[0]);
		mAd = MobileAds.getRewardedVideoAdInstance(amt);
		mAd.setRewardedVideoAdListener(this);
	}
	

	@Override
	public void loadVideo(String unitID) {
		AMTActivity amt = AMTActivity.get();
		if (amt != null && mAd != null){
			String deviceId = "6E26036AB3417A121792F5097FB5D04D";
			// A second loadVideo overwrites this before the first load finishes, so the loaded
			// callback credits the most recent request.
			mCurrentUnitId = unitID;
			mAd.loadAd(unitID, new AdRequest.Builder().addTestDevice(deviceId).build());
		}
	}
	
	@Override
	public boolean hasAd(String unitID){
		if (unitID.isEmpty())
			return !mLoadedUnitId.isEmpty();
		else return mLoadedUnitId.equals(unitID);
	}
	
	@Override
	public AdServiceType getType() {
		return AdServiceType.asAdMob;
	}
	@Override
	public void pause() {
		AMTActivity amt = AMTActivity.get();
		if (amt != null && mAd != null)
			mAd.pause(amt);
	}
	@Override
	public void resume() {
		AMTActivity amt = AMTActivity.get();
		if (amt != null && mAd != null)
			mAd.resume(amt);
	}
	@Override
	public void destroy() {
		AMTActivity amt = AMTActivity.get();
		if (amt != null)
		{
			if (mAd != null)
				mAd.destroy(amt);
			// Nulled so that later load, show, pause and resume calls do nothing after destroy.
			mAd = null;
		}
	}
	
	@Override
	public boolean show(String unitID) {
		if (mAd != null) {
			mLoadedUnitId = "";
			if (mAd.isLoaded()){
				// Reset on each show so a reward from an earlier video is not reported; only
				// onRewarded sets it again before the close callback.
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onRewarded(RewardItem reward) {
		AMTActivity.log(TAG, "onRewarded! currency: " + reward.getType() + "  amount: " + reward.getAmount());
		mNeedReward = true;
	}

	@Override
	public void onRewardedVideoAdLeftApplication() {
		AMTActivity.log(TAG, "onRewardedVideoAdLeftApplication");
	}

	@Override
	public void onRewardedVideoAdClosed() {
		AMTActivity.log(TAG, "onRewardedVideoAdClosed");
		if (mAdListener != null) mAdListener.onAdFinished(mNeedReward);
	}

	@Override
	public void onRewardedVideoAdFailedToLoad(int errorCode) {
		AMTActivity.log(TAG, "onRewardedVideoAdFailedToLoad " + errorCode);
		if (mAdListener != null) mAdListener.onAdAvailabilityChange(false);
	}

	@Override
	public void onRewardedVideoAdLoaded() {
		AMTActivity.log(TAG, "onRewardedVideoAdLoaded");
		mLoadedUnitId = mCurrentUnitId;
		if (mAdListener != null)
			mAdListener.onAdAvailabilityChange(true);
	}

	@Override
	public void onRewardedVideoAdOpened() {
		AMTActivity.log(TAG, "onRewardedVideoAdOpened");
	}

	@Override
	public void onRewardedVideoStarted() {
		AMTActivity.log(TAG, "onRewardedVideoStarted");
	}
	
	@Override
	public void onRewardedVideoCompleted() {
		AMTActivity.log(TAG, "onRewardedVideoCompleted");
	}

	@Override
	public void setAdvertisingId(String value) 
	{
	}
	
}
