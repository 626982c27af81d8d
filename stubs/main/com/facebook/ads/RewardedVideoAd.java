// Stand-in for the Facebook Audience Network SDK (not served here): a rewarded video that serves a test ad for
// any non-empty placement id. Every answer is posted to the main looper.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class RewardedVideoAd implements Ad
{
	// Error code of a load that cannot be served (an empty or null placement id).
	private static final int ERROR_CODE_NO_FILL = 1001;

	private final String mPlacementId;
	private RewardedVideoAdListener mListener = null;
	private boolean mLoaded = false;
	private boolean mDestroyed = false;

	public RewardedVideoAd(Context context, String placementId)
	{
		mPlacementId = placementId;
	}

	@Override
	public String getPlacementId()
	{
		return mPlacementId;
	}

	public void setAdListener(RewardedVideoAdListener listener)
	{
		mListener = listener;
	}

	public void loadAd()
	{
		if (mDestroyed)
			return;

		final RewardedVideoAd ad = this;
		if (mPlacementId == null || mPlacementId.isEmpty())
		{
			mLoaded = false;
			post(new Runnable()
			{
				public void run()
				{
					RewardedVideoAdListener listener = mListener;
					if (listener != null)
						listener.onError(ad, new AdError(ERROR_CODE_NO_FILL, "No fill"));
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
					listener.onAdLoaded(ad);
			}
		});
	}

	public boolean isAdLoaded()
	{
		return mLoaded;
	}

	public boolean show()
	{
		if (!mLoaded)
			return false;

		// A shown ad is used up.
		mLoaded = false;
		final RewardedVideoAd ad = this;
		post(new Runnable()
		{
			public void run()
			{
				RewardedVideoAdListener listener = mListener;
				if (listener == null)
					return;
				listener.onLoggingImpression(ad);
				listener.onRewardedVideoCompleted();
				listener.onRewardedVideoClosed();
			}
		});
		return true;
	}

	public void destroy()
	{
		mDestroyed = true;
		mLoaded = false;
		mListener = null;
	}

	// Answers that arrive after destroy are dropped.
	private void post(final Runnable answer)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				if (!mDestroyed)
					answer.run();
			}
		});
	}
}
