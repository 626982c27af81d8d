// Stand-in for Google Play Games' achievements client (not served here). The game's achievements come from
// google_play_services.properties: achievements lists their ids; achievement.<id>.name, .description,
// .steps (an incremental achievement's total steps; none for a standard one) and .hidden. The steps the
// player reached are kept in the app's preferences. The achievements screen is an intent for Play Games.
package com.google.android.gms.games;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class AchievementsClient
{
	private final SharedPreferences mState;

	AchievementsClient(SharedPreferences state)
	{
		mState = state;
	}

	public Task<List<Achievement>> load(boolean forceReload)
	{
		Properties settings = Games.settings();
		List<Achievement> achievements = new ArrayList<Achievement>();
		for (String id : Games.list("achievements"))
		{
			int total = totalSteps(id);
			int current = mState.getInt("achievement." + id, 0);
			int state = current >= Math.max(total, 1) ? Achievement.STATE_UNLOCKED
					: Boolean.parseBoolean(settings.getProperty("achievement." + id + ".hidden")) ? Achievement.STATE_HIDDEN
					: Achievement.STATE_REVEALED;
			achievements.add(new Achievement(id, settings.getProperty("achievement." + id + ".name", ""),
					settings.getProperty("achievement." + id + ".description", ""),
					total > 0 ? Achievement.TYPE_INCREMENTAL : Achievement.TYPE_STANDARD, state, current, total));
		}
		return new Task<List<Achievement>>(achievements, null);
	}

	public Task<Void> unlockImmediate(String id)
	{
		if (!Arrays.asList(Games.list("achievements")).contains(id))
			return new Task<Void>(null, new Exception("Unknown achievement " + id));
		mState.edit().putInt("achievement." + id, Math.max(totalSteps(id), 1)).commit();
		return new Task<Void>(null, null);
	}

	// Steps never go down. The result tells whether the achievement is unlocked now.
	public Task<Boolean> setStepsImmediate(String id, int numSteps)
	{
		int total = totalSteps(id);
		if (total <= 0 || !Arrays.asList(Games.list("achievements")).contains(id))
			return new Task<Boolean>(null, new Exception("Not an incremental achievement: " + id));
		int steps = Math.min(Math.max(numSteps, mState.getInt("achievement." + id, 0)), total);
		mState.edit().putInt("achievement." + id, steps).commit();
		return new Task<Boolean>(steps >= total, null);
	}

	public Task<Intent> getAchievementsIntent()
	{
		return new Task<Intent>(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"), null);
	}

	private int totalSteps(String id)
	{
		return Integer.parseInt(Games.settings().getProperty("achievement." + id + ".steps", "0"));
	}
}
