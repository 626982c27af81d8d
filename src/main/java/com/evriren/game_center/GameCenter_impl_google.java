package com.evriren.game_center;

import android.content.Intent;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xmlwise.Plist;

/**
 * Game center over Google Play Games. The SDK answers on the UI thread; results reach the engine on
 * the game thread. Every request needs a signed-in player, and achievements, leaderboards and saved
 * games also need the activity's allowGC* flag: otherwise the request is refused with false.
 */
public class GameCenter_impl_google implements GameCenter_impl_base {

	static final String TAG = "amtGC";

	static final int RC_SIGN_IN = 9100;
	static final int RC_ACHIEVEMENTS_UI = 9101;
	static final int RC_LEADERBOARDS_UI = 9102;

	static final int FRIENDS_PAGE_SIZE = 200;

	GoogleSignInClient mSignInClient;

	// Set last on login and cleared first on logout, so it alone tells whether a player is signed in.
	volatile GoogleSignInAccount mAccount = null;
	volatile Player mPlayer = null;

	volatile long mLoggedInStatusCallback = 0;

	// True from starting an SDK screen until its activity result arrives.
	volatile boolean mUIVisible = false;

	public GameCenter_impl_google() {
		// Requires a live activity, since AMTActivity.get() is not null-checked here.
		mSignInClient = GoogleSignIn.getClient(AMTActivity.get());
	}

	// /////////////// Sign-in ////////////////////

	@Override
	public boolean isSupported() {
		return true;
	}

	/**
	 * Signs in and reports the outcome through the status callback. When the silent sign-in fails,
	 * the sign-in screen is started. Already signed in, the status is reported again.
	 */
	@Override
	public boolean login() {
		if (isLoggedIn()) {
			reportLoggedInStatus();
			return true;
		}
		mSignInClient.silentSignIn().addOnCompleteListener(new SignedIn(true));
		return true;
	}

	/**
	 * Loads the player of a finished sign-in, then reports the status. A failed silent sign-in
	 * starts the sign-in screen instead, whose result comes back through onActivityResult.
	 */
	class SignedIn implements OnCompleteListener<GoogleSignInAccount> {
		final boolean mSilent;

		SignedIn(boolean silent) {
			mSilent = silent;
		}

		@Override
		public void onComplete(Task<GoogleSignInAccount> task) {
			final GoogleSignInAccount account = task.getResult();
			AMTActivity activity = AMTActivity.get();
			if (!task.isSuccessful() && mSilent && activity != null) {
				mUIVisible = true;
				activity.startActivityForResult(mSignInClient.getSignInIntent(), RC_SIGN_IN);
				return;
			}
			if (!task.isSuccessful() || activity == null) {
				reportLoggedInStatus();
				return;
			}
			Games.getPlayersClient(activity, account).getCurrentPlayer().addOnCompleteListener(new OnCompleteListener<Player>() {
				@Override
				public void onComplete(Task<Player> task) {
					if (task.isSuccessful()) {
						mPlayer = task.getResult();
						mAccount = account;
					}
					reportLoggedInStatus();
				}
			});
		}
	}

	/**
	 * Refused while signed out. The player counts as signed out at once; the status is reported
	 * when the SDK has signed out.
	 */
	@Override
	public boolean logout() {
		if (!isLoggedIn())
			return false;
		mAccount = null;
		mPlayer = null;
		mSignInClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task) {
				reportLoggedInStatus();
			}
		});
		return true;
	}

	@Override
	public boolean isLoggedIn() {
		return mAccount != null;
	}

	@Override
	public String getPlayerName() {
		Player player = mPlayer;
		return player != null ? player.getDisplayName() : "";
	}

	@Override
	public String getPlayerId() {
		Player player = mPlayer;
		return player != null ? player.getPlayerId() : "";
	}

	@Override
	public String getPlayerEmail() {
		GoogleSignInAccount account = mAccount;
		return (account != null && account.getEmail() != null) ? account.getEmail() : "";
	}

	/**
	 * 0 means the engine does not want to know.
	 */
	@Override
	public void setLoggedInStatusCallbackAddress(long loggedInStatusCallback) {
		mLoggedInStatusCallback = loggedInStatusCallback;
	}

	void reportLoggedInStatus() {
		final long callback = mLoggedInStatusCallback;
		if (callback == 0)
			return;
		final boolean loggedIn = isLoggedIn();
		final boolean supported = isSupported();
		runInGameThread(new Runnable() {
			@Override
			public void run() {
				AMTRoot.onGameCenterLoggedInStatusChanged(loggedIn, supported, callback);
			}
		});
	}

	// /////////////// App Events ////////////////////

	// The SDK clients are made per request, so the life cycle needs nothing of them.

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RC_SIGN_IN || requestCode == RC_ACHIEVEMENTS_UI || requestCode == RC_LEADERBOARDS_UI)
			mUIVisible = false;
		if (requestCode == RC_SIGN_IN)
			GoogleSignIn.getSignedInAccountFromIntent(data).addOnCompleteListener(new SignedIn(false));
	}

	@Override
	public void onDestroy(AMTActivity activity) {
		mLoggedInStatusCallback = 0;
		mUIVisible = false;
	}

	// /////////////// Friends ////////////////////

	/**
	 * The friends reach the engine as a plist array of dictionaries with "id" and "name"; null when
	 * they could not be loaded.
	 */
	@Override
	public boolean requestFriends(final long callback) {
		AMTActivity activity = AMTActivity.get();
		GoogleSignInAccount account = mAccount;
		if (activity == null || account == null)
			return false;
		Games.getPlayersClient(activity, account).loadFriends(FRIENDS_PAGE_SIZE, false).addOnCompleteListener(new OnCompleteListener<List<Player>>() {
			@Override
			public void onComplete(Task<List<Player>> task) {
				String data = null;
				if (task.isSuccessful()) {
					List<Object> friends = new ArrayList<Object>();
					for (Player friend : task.getResult()) {
						Map<String, Object> item = new HashMap<String, Object>();
						item.put("id", friend.getPlayerId());
						item.put("name", friend.getDisplayName());
						friends.add(item);
					}
					data = Plist.toPlist(friends);
				}
				final String result = data;
				runInGameThread(new Runnable() {
					@Override
					public void run() {
						AMTRoot.onGameCenterGetFriendsComplete(result, callback);
					}
				});
			}
		});
		return true;
	}

	// /////////////// Achievements ////////////////////

	/**
	 * Per achievement: id, name, description, percent reached (100 once unlocked), hidden, and in
	 * "tries" whether it is incremental (reached over several tries). A failed load sends empty
	 * arrays.
	 */
	@Override
	public boolean loadAchievements(final long callback) {
		AMTActivity activity = AMTActivity.get();
		GoogleSignInAccount account = mAccount;
		if (activity == null || !activity.allowGCAchievements() || account == null)
			return false;
		Games.getAchievementsClient(activity, account).load(false).addOnCompleteListener(new OnCompleteListener<List<Achievement>>() {
			@Override
			public void onComplete(Task<List<Achievement>> task) {
				final boolean success = task.isSuccessful();
				List<Achievement> achievements = success ? task.getResult() : new ArrayList<Achievement>();
				int count = achievements.size();
				final String[] ids = new String[count];
				final String[] titles = new String[count];
				final String[] details = new String[count];
				final double[] percents = new double[count];
				final boolean[] isHiddens = new boolean[count];
				final boolean[] tries = new boolean[count];
				for (int i = 0; i < count; ++i) {
					Achievement achievement = achievements.get(i);
					ids[i] = achievement.getAchievementId();
					titles[i] = achievement.getName();
					details[i] = achievement.getDescription();
					tries[i] = achievement.getType() == Achievement.TYPE_INCREMENTAL;
					if (achievement.getState() == Achievement.STATE_UNLOCKED)
						percents[i] = 100;
					else if (tries[i] && achievement.getTotalSteps() > 0)
						percents[i] = 100.0 * achievement.getCurrentSteps() / achievement.getTotalSteps();
					isHiddens[i] = achievement.getState() == Achievement.STATE_HIDDEN;
				}
				runInGameThread(new Runnable() {
					@Override
					public void run() {
						AMTRoot.onGameCenterLoadAchievementsComplete(success, ids, titles, details, percents, isHiddens, tries, callback);
					}
				});
			}
		});
		return true;
	}

	/**
	 * An incremental achievement gets the steps nearest to the percent; a standard one is unlocked
	 * at 100% and otherwise stays as it is.
	 */
	@Override
	public boolean updateAchievementProgress(final String achievementID, final double percentComplete, final long callback) {
		AMTActivity activity = AMTActivity.get();
		GoogleSignInAccount account = mAccount;
		if (activity == null || !activity.allowGCAchievements() || account == null)
			return false;
		final AchievementsClient client = Games.getAchievementsClient(activity, account);
		client.load(false).addOnCompleteListener(new OnCompleteListener<List<Achievement>>() {
			@Override
			public void onComplete(Task<List<Achievement>> task) {
				Achievement found = null;
				if (task.isSuccessful()) {
					for (Achievement achievement : task.getResult())
						if (achievement.getAchievementId().equals(achievementID))
							found = achievement;
				}
				if (found == null)
					onAchievementUpdated(false, achievementID, callback);
				else if (found.getType() == Achievement.TYPE_INCREMENTAL)
					client.setStepsImmediate(achievementID, (int) Math.round(percentComplete * found.getTotalSteps() / 100))
							.addOnCompleteListener(new OnCompleteListener<Boolean>() {
						@Override
						public void onComplete(Task<Boolean> task) {
							onAchievementUpdated(task.isSuccessful(), achievementID, callback);
						}
					});
				else if (percentComplete >= 100)
					client.unlockImmediate(achievementID).addOnCompleteListener(new OnCompleteListener<Void>() {
						@Override
						public void onComplete(Task<Void> task) {
							onAchievementUpdated(task.isSuccessful(), achievementID, callback);
						}
					});
				else
					onAchievementUpdated(true, achievementID, callback);
			}
		});
		return true;
	}

	void onAchievementUpdated(final boolean success, final String achievementID, final long callback) {
		runInGameThread(new Runnable() {
			@Override
			public void run() {
				AMTRoot.onGameCenterAchievementUpdated(success, achievementID, callback);
			}
		});
	}

	@Override
	public boolean showAchievementsUI() {
		AMTActivity activity = AMTActivity.get();
		GoogleSignInAccount account = mAccount;
		if (activity == null || !activity.allowGCAchievements() || account == null)
			return false;
		Games.getAchievementsClient(activity, account).getAchievementsIntent().addOnCompleteListener(new UIStarter(RC_ACHIEVEMENTS_UI));
		return true;
	}

	// /////////////// Leaderboards ////////////////////

	@Override
	public boolean submitScoreToLeaderboard(long score, String leaderboardId) {
		AMTActivity activity = AMTActivity.get();
		GoogleSignInAccount account = mAccount;
		if (activity == null || !activity.allowGCLeaderboards() || account == null)
			return false;
		Games.getLeaderboardsClient(activity, account).submitScore(leaderboardId, score);
		return true;
	}

	/**
	 * An empty or null id shows every leaderboard.
	 */
	@Override
	public boolean showLeaderboardsUI(String leaderboardId) {
		AMTActivity activity = AMTActivity.get();
		GoogleSignInAccount account = mAccount;
		if (activity == null || !activity.allowGCLeaderboards() || account == null)
			return false;
		LeaderboardsClient client = Games.getLeaderboardsClient(activity, account);
		Task<Intent> intent = (leaderboardId == null || leaderboardId.isEmpty()) ? client.getAllLeaderboardsIntent()
				: client.getLeaderboardIntent(leaderboardId);
		intent.addOnCompleteListener(new UIStarter(RC_LEADERBOARDS_UI));
		return true;
	}

	/**
	 * Starts the SDK screen of a finished intent request; isUIVisible is true until its activity
	 * result arrives.
	 */
	class UIStarter implements OnCompleteListener<Intent> {
		final int mRequestCode;

		UIStarter(int requestCode) {
			mRequestCode = requestCode;
		}

		@Override
		public void onComplete(Task<Intent> task) {
			AMTActivity activity = AMTActivity.get();
			if (activity == null || !task.isSuccessful())
				return;
			mUIVisible = true;
			activity.startActivityForResult(task.getResult(), mRequestCode);
		}
	}

	@Override
	public boolean isUIVisible() {
		return mUIVisible;
	}

	// /////////////// Saved games ////////////////////

	@Override
	public boolean saveData(final byte[] data, final String name, final long callback) {
		AMTActivity activity = AMTActivity.get();
		GoogleSignInAccount account = mAccount;
		if (activity == null || !activity.allowGCSavedGames() || account == null)
			return false;
		final SnapshotsClient client = Games.getSnapshotsClient(activity, account);
		client.open(name, true).addOnCompleteListener(new OnCompleteListener<Snapshot>() {
			@Override
			public void onComplete(Task<Snapshot> task) {
				if (!task.isSuccessful() || !task.getResult().writeBytes(data)) {
					onGameSaved(false, name, callback);
					return;
				}
				client.commitAndClose(task.getResult()).addOnCompleteListener(new OnCompleteListener<Void>() {
					@Override
					public void onComplete(Task<Void> task) {
						onGameSaved(task.isSuccessful(), name, callback);
					}
				});
			}
		});
		return true;
	}

	void onGameSaved(final boolean success, final String name, final long callback) {
		runInGameThread(new Runnable() {
			@Override
			public void run() {
				AMTRoot.onGameCenterSaveGameFinished(success, name, callback);
			}
		});
	}

	/**
	 * A saved game that is missing or cannot be read reaches the engine as null data.
	 */
	@Override
	public boolean loadData(final String name, final long callback) {
		AMTActivity activity = AMTActivity.get();
		GoogleSignInAccount account = mAccount;
		if (activity == null || !activity.allowGCSavedGames() || account == null)
			return false;
		Games.getSnapshotsClient(activity, account).open(name, false).addOnCompleteListener(new OnCompleteListener<Snapshot>() {
			@Override
			public void onComplete(Task<Snapshot> task) {
				final byte[] data = task.isSuccessful() ? task.getResult().readFully() : null;
				runInGameThread(new Runnable() {
					@Override
					public void run() {
						AMTRoot.onGameCenterLoadGameFinished(data, name, callback);
					}
				});
			}
		});
		return true;
	}

	// /////////////// Advertising id ////////////////////

	/**
	 * The SDK blocks, so the id is asked on a background thread; the listener gets it on the UI
	 * thread, "" when it cannot be had.
	 */
	@Override
	public void loadAdvertisingId(final GameCenter.AdvertisingIdListener listener) {
		final AMTActivity activity = AMTActivity.get();
		if (activity == null || listener == null)
			return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String id = "";
				try {
					id = AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext()).getId();
				} catch (Exception ex) {
					AMTActivity.log(TAG, "Cannot get the advertising id: " + ex);
				}
				final String advertisingId = id;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listener.onGotAdvertisingId(advertisingId);
					}
				});
			}
		}).start();
	}

	// /////////////// Utils ////////////////////

	static void runInGameThread(Runnable runnable) {
		AMTActivity activity = AMTActivity.get();
		if (activity != null)
			activity.runInGameThread(runnable);
	}

}
