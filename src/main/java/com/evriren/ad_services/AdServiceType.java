package com.evriren.ad_services;

/**
 * The ordinals are the engine's ad service numbers, so the order must not change.
 */
public enum AdServiceType
{
	asUnity,
	asAdMob,
	asTapligh,
	asFacebook
}
