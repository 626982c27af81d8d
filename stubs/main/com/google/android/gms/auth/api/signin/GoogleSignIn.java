// Stand-in for Google Sign-In (not served here): hands out the sign-in client.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;

public class GoogleSignIn
{
	public static GoogleSignInClient getClient(Activity activity)
	{
		return new GoogleSignInClient();
	}
}
