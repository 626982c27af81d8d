// Stand-in for Google Sign-In's account (not served here): the Google account signed in on the phone.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount
{
	private final String mEmail;

	public GoogleSignInAccount(String email)
	{
		mEmail = email;
	}

	public String getEmail()
	{
		return mEmail;
	}
}
