// Stand-in for Google Sign-In (not served here): hands out the sign-in client and takes the sign-in
// screen's answer. The screen is not rebuilt: whoever plays it answers the activity result. RESULT_OK
// with a data intent signs the phone's account in; a screen backed out of answers RESULT_CANCELED with
// no data, as Android does for a screen left with Back, and the sign-in fails.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignIn
{
	// The stand-in's own: the application context of the last client, where the sign-in state is kept.
	static Context sContext;

	public static GoogleSignInClient getClient(Activity activity)
	{
		sContext = activity.getApplicationContext();
		return new GoogleSignInClient();
	}

	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data)
	{
		if (data == null)
			return new Task<GoogleSignInAccount>(null, new Exception("The sign-in screen was left without signing in"));
		return GoogleSignInClient.signIn();
	}
}
