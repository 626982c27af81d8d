/*
 * Game center operations the engine calls: sign-in with a status callback, player details,
 * achievements, leaderboards, friends, saved games, UI visibility and the advertising id, plus
 * activity life cycle hooks. In GameCenter_impl_google a refused request returns false, and
 * results arrive later on the game thread through the long callback addresses.
 */
package com.evriren.game_center;

import android.content.Intent;

import com.evriren.AMTActivity;

public interface GameCenter_impl_base
{
	boolean isSupported();
	boolean login();
	boolean logout();
	boolean isLoggedIn();
	String getPlayerName();
	String getPlayerId();
	String getPlayerEmail();
	void setLoggedInStatusCallbackAddress(long loggedInStatusCallback);
	void onResume();
	void onPause();
	void onStart();
	void onStop();
	void onActivityResult(int requestCode, int resultCode, Intent data);
	void onDestroy(AMTActivity activity);
	boolean loadAchievements(long callback);
	boolean updateAchievementProgress(String achievementID, double percentComplete, long callback);
	boolean showAchievementsUI();
	boolean submitScoreToLeaderboard(long score, String leaderboardId);
	boolean showLeaderboardsUI(String leaderboardId);
	boolean requestFriends(long callback);
	boolean saveData(byte[] data, String name, long callback);
	boolean loadData(String name, long callback);
	boolean isUIVisible();
	void loadAdvertisingId(GameCenter.AdvertisingIdListener listener);
}
