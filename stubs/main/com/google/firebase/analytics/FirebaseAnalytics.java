// Stand-in for Firebase Analytics' FirebaseAnalytics (firebase-analytics, not served here): events and
// user properties are kept in lists that tests can read instead of being sent anywhere.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseAnalytics
{
	// One logged event. The parameters are a copy taken when it was logged.
	public static class LoggedEvent
	{
		public final String name;
		public final Bundle params;

		LoggedEvent(String name, Bundle params)
		{
			this.name = name;
			this.params = params;
		}
	}

	// Every event logged, oldest first, and the user properties set. Tests may read and clear them.
	public static final List<LoggedEvent> loggedEvents = Collections.synchronizedList(new ArrayList<LoggedEvent>());
	public static final Map<String, String> userProperties = Collections.synchronizedMap(new LinkedHashMap<String, String>());

	private static FirebaseAnalytics msInstance;

	private FirebaseAnalytics()
	{
	}

	public static synchronized FirebaseAnalytics getInstance(Context context)
	{
		if(msInstance == null)
			msInstance = new FirebaseAnalytics();
		return msInstance;
	}

	public void logEvent(String name, Bundle params)
	{
		loggedEvents.add(new LoggedEvent(name, params != null ? new Bundle(params) : null));
	}

	public void setUserProperty(String name, String value)
	{
		// A null value clears the property.
		if(value == null)
			userProperties.remove(name);
		else
			userProperties.put(name, value);
	}
}
