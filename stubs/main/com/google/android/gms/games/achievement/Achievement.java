// Stand-in for a Google Play Games achievement (not served here).
package com.google.android.gms.games.achievement;

/**
 * A plain value class with a public constructor that takes every field, unlike Play Games, where
 * Achievement is an interface the SDK implements.
 */
public class Achievement
{
	public static final int TYPE_STANDARD = 0;
	public static final int TYPE_INCREMENTAL = 1;

	public static final int STATE_UNLOCKED = 0;
	public static final int STATE_REVEALED = 1;
	public static final int STATE_HIDDEN = 2;

	private final String mId;
	private final String mName;
	private final String mDescription;
	private final int mType;
	private final int mState;
	private final int mCurrentSteps;
	private final int mTotalSteps;

	public Achievement(String id, String name, String description, int type, int state, int currentSteps, int totalSteps)
	{
		mId = id;
		mName = name;
		mDescription = description;
		mType = type;
		mState = state;
		mCurrentSteps = currentSteps;
		mTotalSteps = totalSteps;
	}

	public String getAchievementId()
	{
		return mId;
	}

	public String getName()
	{
		return mName;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public int getType()
	{
		return mType;
	}

	public int getState()
	{
		return mState;
	}

	// Incremental achievements only.
	public int getCurrentSteps()
	{
		return mCurrentSteps;
	}

	// Incremental achievements only.
	public int getTotalSteps()
	{
		return mTotalSteps;
	}
}
