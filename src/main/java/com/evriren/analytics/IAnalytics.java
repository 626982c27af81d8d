/*
 * Analytics back end: set up, log typed events, and set named params.
 */
package com.evriren.analytics;

public interface IAnalytics
{
	void init();
	void logFirebaseEvent(String type, String id, String name, String category);
	void setFirebaseParam(String name, String value);
}
