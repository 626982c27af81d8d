// Stand-in for Google Sign-In's client (not served here). Signing in takes the account of the phone from
// google_play_services.properties (player.*) and fails when the phone has none. The account starts signed
// in to the game; signing out holds until the sign-in screen (see GoogleSignIn) signs it in again, and
// meanwhile the silent sign-in fails.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.Task;

import java.util.Properties;

public class GoogleSignInClient
{
	private static final String SIGNED_OUT = "signed_out";

	public Task<GoogleSignInAccount> silentSignIn()
	{
		if (state().getBoolean(SIGNED_OUT, false))
			return new Task<GoogleSignInAccount>(null, new Exception("Not signed in to the game"));
		return signIn();
	}

	public Intent getSignInIntent()
	{
		return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
	}

	public Task<Void> signOut()
	{
		state().edit().putBoolean(SIGNED_OUT, true).apply();
		return new Task<Void>(null, null);
	}

	// The stand-in's own: signs the phone's account in.
	static Task<GoogleSignInAccount> signIn()
	{
		Properties settings = Games.settings();
		if (settings.getProperty("player.id") == null)
			return new Task<GoogleSignInAccount>(null, new Exception("No Google account on this phone"));
		state().edit().remove(SIGNED_OUT).apply();
		return new Task<GoogleSignInAccount>(new GoogleSignInAccount(settings.getProperty("player.email")), null);
	}

	private static SharedPreferences state()
	{
		return GoogleSignIn.sContext.getSharedPreferences("google_sign_in_stand_in", Context.MODE_PRIVATE);
	}
}
