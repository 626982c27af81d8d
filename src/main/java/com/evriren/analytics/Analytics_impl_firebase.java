package com.evriren.analytics;

import android.os.Bundle;

import com.evriren.AMTActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * IAnalytics over Firebase Analytics. An event is logged under its type, with id, name and category
 * as the parameters "id", "name" and "category"; a param is set as a user property. Characters that
 * Firebase does not allow in event and property names (all but letters, digits and '_') become '_'.
 */
public class Analytics_impl_firebase implements IAnalytics
{
	private FirebaseAnalytics mFirebase = null;
	
	@Override
	public void init()
	{
		AMTActivity amt = AMTActivity.get();
		if(amt != null)
			mFirebase = FirebaseAnalytics.getInstance(amt.getApplicationContext());
	}
	
	@Override
	public void logFirebaseEvent(String type, String id, String name, String category)
	{
		if(mFirebase == null) return;
		
		Bundle params = new Bundle();
		params.putString("id", id);
		params.putString("name", name);
		params.putString("category", category);
		mFirebase.logEvent(toFirebaseName(type), params);
	}
	
	@Override
	public void setFirebaseParam(String name, String value)
	{
		if(mFirebase != null)
			mFirebase.setUserProperty(toFirebaseName(name), value);
	}
	
	private static String toFirebaseName(String name)
	{
		return name.replaceAll("[^A-Za-z0-9_]", "_");
	}
}
