// Stand-in for Google Play Games' players client (not served here): the signed-in player (player.id,
// player.name) and the player's friends (friends lists their ids, friend.<id> is each one's name), from
// google_play_services.properties.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class PlayersClient
{
	PlayersClient()
	{
	}

	public Task<Player> getCurrentPlayer()
	{
		Properties settings = Games.settings();
		String id = settings.getProperty("player.id");
		if (id == null)
			return new Task<Player>(null, new Exception("Not signed in"));
		return new Task<Player>(new Player(id, settings.getProperty("player.name", "")), null);
	}

	// The first pageSize friends.
	public Task<List<Player>> loadFriends(int pageSize, boolean forceReload)
	{
		List<Player> friends = new ArrayList<Player>();
		for (String id : Games.list("friends"))
		{
			if (friends.size() >= pageSize)
				break;
			friends.add(new Player(id, Games.settings().getProperty("friend." + id, "")));
		}
		return new Task<List<Player>>(friends, null);
	}
}
