// Stand-in for Google Play Games (not served here): hands out the clients for the signed-in player. The
// games of the phone (player, friends, achievements, leaderboards) come from google_play_services.properties
// on the class path; what the player reaches (achievement steps, best scores) is kept in the app's
// preferences, saved games under the app's files dir.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Games
{
	private static final String SETTINGS_RESOURCE = "/google_play_services.properties";
	private static Properties sSettings = null;

	public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account)
	{
		return new PlayersClient();
	}

	public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account)
	{
		return new AchievementsClient(state(activity));
	}

	public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account)
	{
		return new LeaderboardsClient(state(activity));
	}

	public static SnapshotsClient getSnapshotsClient(Activity activity, GoogleSignInAccount account)
	{
		return new SnapshotsClient(activity.getFilesDir());
	}

	// The stand-in's own: the settings of Google Play services on the phone, read once.
	public static synchronized Properties settings()
	{
		if (sSettings == null)
		{
			sSettings = new Properties();
			try (InputStream in = Games.class.getResourceAsStream(SETTINGS_RESOURCE))
			{
				if (in != null)
					sSettings.load(in);
			}
			catch (IOException ex)
			{
				throw new IllegalStateException("Cannot read " + SETTINGS_RESOURCE, ex);
			}
		}
		return sSettings;
	}

	// A comma-separated list setting; empty when absent.
	static String[] list(String key)
	{
		String value = settings().getProperty(key, "").trim();
		return value.isEmpty() ? new String[0] : value.split("\\s*,\\s*");
	}

	private static SharedPreferences state(Context context)
	{
		return context.getSharedPreferences("play_games_stand_in", Context.MODE_PRIVATE);
	}
}
