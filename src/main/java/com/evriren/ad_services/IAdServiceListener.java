/*
 * Callbacks for an ad becoming ready or not, and for an ad finishing.
 */
package com.evriren.ad_services;

public interface IAdServiceListener
{
	void onAdAvailabilityChange(boolean isReady);
	void onAdFinished(boolean canGivePrize);
}
