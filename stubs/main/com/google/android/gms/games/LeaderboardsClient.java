// Stand-in for Google Play Games' leaderboards client (not served here). The game's leaderboards are listed
// in google_play_services.properties (leaderboards); the player's best score on each, higher is better, is
// kept in the app's preferences. A score for a leaderboard the game lacks is dropped. A leaderboard screen
// is an intent for Play Games that carries the leaderboard id and the player's best score.
package com.google.android.gms.games;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.Arrays;

public class LeaderboardsClient
{
	private static final String EXTRA_LEADERBOARD_ID = "leaderboard_id";
	private static final String EXTRA_PLAYER_SCORE = "player_score";

	private final SharedPreferences mState;

	LeaderboardsClient(SharedPreferences state)
	{
		mState = state;
	}

	public void submitScore(String leaderboardId, long score)
	{
		if (!Arrays.asList(Games.list("leaderboards")).contains(leaderboardId))
			return;
		String key = "leaderboard." + leaderboardId;
		if (!mState.contains(key) || mState.getLong(key, 0) < score)
			mState.edit().putLong(key, score).commit();
	}

	public Task<Intent> getLeaderboardIntent(String leaderboardId)
	{
		if (!Arrays.asList(Games.list("leaderboards")).contains(leaderboardId))
			return new Task<Intent>(null, new Exception("Unknown leaderboard " + leaderboardId));
		Intent intent = new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES");
		intent.putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
		String key = "leaderboard." + leaderboardId;
		if (mState.contains(key))
			intent.putExtra(EXTRA_PLAYER_SCORE, mState.getLong(key, 0));
		return new Task<Intent>(intent, null);
	}

	public Task<Intent> getAllLeaderboardsIntent()
	{
		return new Task<Intent>(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS"), null);
	}
}
