// Stand-in for a Google Play Games saved game (not served here): its name and contents, opened from the
// snapshots client.
package com.google.android.gms.games.snapshot;

public class Snapshot
{
	private final String mName;
	private byte[] mContents;

	public Snapshot(String name, byte[] contents)
	{
		mName = name;
		mContents = contents;
	}

	public String getUniqueName()
	{
		return mName;
	}

	public byte[] readFully()
	{
		return mContents.clone();
	}

	public boolean writeBytes(byte[] content)
	{
		mContents = content.clone();
		return true;
	}
}
