// Stand-in for the Google Mobile Ads SDK (not served here): an ad request that only carries its test devices.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public class AdRequest
{
	private final List<String> mTestDevices;

	private AdRequest(List<String> testDevices)
	{
		mTestDevices = testDevices;
	}

	public static class Builder
	{
		private final List<String> mTestDevices = new ArrayList<String>();

		public Builder addTestDevice(String deviceId)
		{
			mTestDevices.add(deviceId);
			return this;
		}

		public AdRequest build()
		{
			return new AdRequest(new ArrayList<String>(mTestDevices));
		}
	}
}
