// Stand-in for Google Play services' advertising id client (not served here): the phone's advertising id is
// advertising_id in google_play_services.properties. As with the SDK, it blocks and must not be asked on the
// main thread.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.games.Games;

import java.io.IOException;

public class AdvertisingIdClient
{
	public static class Info
	{
		private final String mId;

		Info(String id)
		{
			mId = id;
		}

		public String getId()
		{
			return mId;
		}
	}

	public static Info getAdvertisingIdInfo(Context context) throws IOException
	{
		if (Looper.myLooper() == Looper.getMainLooper())
			throw new IllegalStateException("The advertising id is not to be asked on the main thread");
		String id = Games.settings().getProperty("advertising_id");
		if (id == null)
			throw new IOException("No advertising id on this phone");
		return new Info(id);
	}
}
