package com.evriren.ad_services;

import com.evriren.AMTRoot;

public class AdServicesHelper
{
	/**
	 * The engine's settings for the service, '|'-separated, for example AdMob's app id first.
	 */
	public static String[] getParams(AdServiceType type)
	{
		String params = AMTRoot.getAdServiceParams(type.ordinal());
		return (params != null ? params : "").split("\\|", -1);
	}
}
