/*
 * Fronts the game-services implementation supplied by the current activity: sign-in, player
 * details, achievements, leaderboards, friends, saved data, UI state and the advertising id are
 * passed straight through. With no implementation, each boolean call returns false, each string
 * getter returns an empty string and each void call does nothing, so callers need no null checks.
 */
package com.evriren.game_center;

import android.content.Intent;

import com.evriren.AMTActivity;

public class GameCenter {

	GameCenter_impl_base mImpl;

	public GameCenter() {
		AMTActivity activity = AMTActivity.get();
		if (activity != null) {
			mImpl = activity.getGameCenterImpl();
		}
		// Replays start and resume for an activity already in those states, so an implementation
		// picked up late sees the same lifecycle as one present from the start.
		if (mImpl != null) {
			if (activity.isStarted())
				mImpl.onStart();
			if (activity.isActivated())
				mImpl.onResume();
		}
	}

	public boolean isSupported() {
		if (mImpl == null)
			return false;
		return mImpl.isSupported();
	}

	public boolean login() {
		if (mImpl == null)
			return false;
		return mImpl.login();
	}

	public boolean logout() {
		if (mImpl == null)
			return false;
		return mImpl.logout();
	}
	
	public boolean isLoggedIn() {
		if (mImpl == null)
			return false;
		return mImpl.isLoggedIn();		
	}

	public String getPlayerName() {
		if (mImpl == null)
			return "";
		return mImpl.getPlayerName();
	}

	public String getPlayerId() {
		if (mImpl == null)
			return "";
		return mImpl.getPlayerId();
	}

	public String getPlayerEmail() {
		if (mImpl == null)
			return "";
		return mImpl.getPlayerEmail();
	}

	public void setLoggedInStatusCallbackAddress(long loggedInStatusCallback) {
		if (mImpl != null)
			mImpl.setLoggedInStatusCallbackAddress(loggedInStatusCallback);
	}

	public void onResume() {
		if (mImpl != null)
			mImpl.onResume();
	}

	public void onPause() {
		if (mImpl != null)
			mImpl.onPause();
	}

	public void onStart() {
		if (mImpl != null)
			mImpl.onStart();
	}

	public void onStop() {
		if (mImpl != null)
			mImpl.onStop();
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mImpl != null)
			mImpl.onActivityResult(requestCode, resultCode, data);
	}

	public void onDestroy(AMTActivity activity) {
		if (mImpl != null)
			mImpl.onDestroy(activity);
	}

	/**
	 * The long arguments here and below are callback addresses passed through untouched; false
	 * means nothing was started, either because there is no implementation or because the
	 * implementation returned false.
	 */
	public boolean loadAchievements(long callback) {
		if (mImpl == null)
			return false;
		return mImpl.loadAchievements(callback);
	}

	public boolean updateAchievementProgress(String achievementID,
			double percentComplete, long callback) {
		if (mImpl == null)
			return false;
		return mImpl.updateAchievementProgress(achievementID, percentComplete,
				callback);
	}

	public boolean showAchievementsUI() {
		if (mImpl == null)
			return false;
		return mImpl.showAchievementsUI();
	}

	public boolean submitScoreToLeaderboard(long score, String leaderboardId) {
		if (mImpl == null)
			return false;
		return mImpl.submitScoreToLeaderboard(score, leaderboardId);
	}

	public boolean showLeaderboardsUI(String leaderboardId) {
		if (mImpl == null)
			return false;
		return mImpl.showLeaderboardsUI(leaderboardId);
	}

	public boolean requestFriends(long callback) {
		if (mImpl == null)
			return false;
		return mImpl.requestFriends(callback);
	}

	/**
	 * data and name reach the implementation as the same references; no copy is made here.
	 */
	public boolean saveData(final byte[] data, final String name, long callback) {
		if (mImpl == null)
			return false;
		return mImpl.saveData(data, name, callback);
	}

	public boolean loadData(final String name, long callback) {
		if (mImpl == null)
			return false;
		return mImpl.loadData(name, callback);
	}

	public boolean isUIVisible() {
		if (mImpl == null)
			return false;
		return mImpl.isUIVisible();
	}

	/**
	 * Receives the advertising id; an empty string is what arrives when there is no
	 * implementation.
	 */
	public interface AdvertisingIdListener {
		void onGotAdvertisingId(String id);
	}

	/**
	 * Without an implementation the listener is still answered, with an empty id, so a caller
	 * waiting on it is not left hanging; a null listener is simply skipped.
	 */
	public void loadAdvertisingId(AdvertisingIdListener listener) {
		if (mImpl != null) {
			mImpl.loadAdvertisingId(listener);
		} else {
			if (listener != null)
				listener.onGotAdvertisingId("");
		}
	}

}
