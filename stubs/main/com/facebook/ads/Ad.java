// Stand-in for the Facebook Audience Network SDK (not served here): an ad known by its placement id.
package com.facebook.ads;

public interface Ad
{
	String getPlacementId();
}
