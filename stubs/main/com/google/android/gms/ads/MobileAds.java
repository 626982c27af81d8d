// Stand-in for the Google Mobile Ads SDK (not served here): initialization and the one shared rewarded video ad.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds
{
	private static RewardedVideoAd sRewardedVideoAd = null;

	public static void initialize(Context context, String appId)
	{
	}

	public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context)
	{
		if (sRewardedVideoAd == null)
		{
			sRewardedVideoAd = new RewardedVideoAd();
		}
		return sRewardedVideoAd;
	}
}
