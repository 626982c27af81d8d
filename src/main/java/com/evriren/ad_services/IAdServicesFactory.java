package com.evriren.ad_services;

public interface IAdServicesFactory
{
	/**
	 * Returns null when the service type has no implementation.
	 */
	IAdService createAdService(AdServiceType type);
}
