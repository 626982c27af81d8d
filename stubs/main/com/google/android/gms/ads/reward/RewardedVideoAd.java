// Stand-in for the Google Mobile Ads SDK (not served here): a rewarded video that serves a test ad for any
// non-empty unit id. Every answer is posted to the main looper.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd
{
	// Error code of a load that cannot be served (an empty or null unit id).
	private static final int ERROR_CODE_NO_FILL = 3;

	private RewardedVideoAdListener mListener = null;
	private boolean mLoaded = false;
	// Bumped by destroy, so answers posted before it are dropped.
	private int mGeneration = 0;

	public void setRewardedVideoAdListener(RewardedVideoAdListener listener)
	{
		mListener = listener;
	}

	public void loadAd(String unitId, AdRequest request)
	{
		if (unitId == null || unitId.isEmpty())
		{
			mLoaded = false;
			post(new Runnable()
			{
				public void run()
				{
					RewardedVideoAdListener listener = mListener;
					if (listener != null)
						listener.onRewardedVideoAdFailedToLoad(ERROR_CODE_NO_FILL);
				}
			});
			return;
		}

		post(new Runnable()
		{
			public void run()
			{
				mLoaded = true;
				RewardedVideoAdListener listener = mListener;
				if (listener != null)
					listener.onRewardedVideoAdLoaded();
			}
		});
	}

	public boolean isLoaded()
	{
		return mLoaded;
	}

	public void show()
	{
		if (!mLoaded)
			return;

		// A shown ad is used up.
		mLoaded = false;
		post(new Runnable()
		{
			public void run()
			{
				RewardedVideoAdListener listener = mListener;
				if (listener == null)
					return;
				listener.onRewardedVideoAdOpened();
				listener.onRewardedVideoStarted();
				listener.onRewardedVideoCompleted();
				listener.onRewarded(new RewardItem("coins", 1));
				listener.onRewardedVideoAdClosed();
			}
		});
	}

	public void pause(Context context)
	{
	}

	public void resume(Context context)
	{
	}

	public void destroy(Context context)
	{
		mGeneration++;
		mLoaded = false;
		mListener = null;
	}

	private void post(final Runnable answer)
	{
		final int generation = mGeneration;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				if (generation == mGeneration)
					answer.run();
			}
		});
	}
}
