package com.swrve.sdk;

/**
 * Stand-in for the Swrve SDK's resource manager (see SwrveSDK): no campaign exists here, so every
 * attribute answers its default.
 */
public class SwrveResourceManager
{
	public String getAttributeAsString(String resourceId, String attributeId, String defaultValue)
	{
		return defaultValue;
	}
}
