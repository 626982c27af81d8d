// Stand-in for Google Sign-In's client (not served here). No sign-in screen is rebuilt: signing in takes
// the account of the phone from google_play_services.properties (player.*) and fails when the phone has
// none. Signing out always succeeds.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.Task;

import java.util.Properties;

public class GoogleSignInClient
{
	public Task<GoogleSignInAccount> silentSignIn()
	{
		Properties settings = Games.settings();
		if (settings.getProperty("player.id") == null)
			return new Task<GoogleSignInAccount>(null, new Exception("No Google account on this phone"));
		return new Task<GoogleSignInAccount>(new GoogleSignInAccount(settings.getProperty("player.email")), null);
	}

	public Task<Void> signOut()
	{
		return new Task<Void>(null, null);
	}
}
