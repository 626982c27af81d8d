// Stand-in for the Google Mobile Ads SDK (not served here): the reward handed out by a rewarded video.
package com.google.android.gms.ads.reward;

public class RewardItem
{
	private final String mType;
	private final int mAmount;

	public RewardItem(String type, int amount)
	{
		mType = type;
		mAmount = amount;
	}

	public String getType()
	{
		return mType;
	}

	public int getAmount()
	{
		return mAmount;
	}
}
