// Stand-in for Google Play Games' saved games client (not served here): each saved game is a file under
// the app's files dir (play_games_snapshots), written when it is committed.
package com.google.android.gms.games;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Files;

public class SnapshotsClient
{
	private final File mDir;

	SnapshotsClient(File filesDir)
	{
		mDir = new File(filesDir, "play_games_snapshots");
	}

	public Task<Snapshot> open(String name, boolean createIfNotFound)
	{
		try
		{
			File file = file(name);
			if (file.exists())
				return new Task<Snapshot>(new Snapshot(name, Files.readAllBytes(file.toPath())), null);
			if (!createIfNotFound)
				throw new FileNotFoundException("No saved game " + name);
			return new Task<Snapshot>(new Snapshot(name, new byte[0]), null);
		}
		catch (IOException ex)
		{
			return new Task<Snapshot>(null, ex);
		}
	}

	public Task<Void> commitAndClose(Snapshot snapshot)
	{
		try
		{
			mDir.mkdirs();
			Files.write(file(snapshot.getUniqueName()).toPath(), snapshot.readFully());
			return new Task<Void>(null, null);
		}
		catch (IOException ex)
		{
			return new Task<Void>(null, ex);
		}
	}

	private File file(String name) throws UnsupportedEncodingException
	{
		return new File(mDir, URLEncoder.encode(name, "UTF-8"));
	}
}
