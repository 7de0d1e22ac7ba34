package com.swrve.sdk;

import android.app.Application;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Swrve analytics SDK, which can't be had here: each call is logged under the tag
 * "SwrveSDK" instead of being sent.
 */
public class SwrveSDK
{
	private static final String TAG = "SwrveSDK";
	private static SwrveResourceManager resourceManager;

	public static void createInstance(Application application)
	{
		Log.d(TAG, "createInstance");
		resourceManager = new SwrveResourceManager();
	}

	public static SwrveResourceManager getResourceManager()
	{
		return resourceManager;
	}

	public static void event(String name)
	{
		Log.d(TAG, "event " + name);
	}

	public static void event(String name, Map<String, String> payload)
	{
		Log.d(TAG, "event " + name + " " + payload);
	}

	public static void purchase(String item, String currency, int cost, int quantity)
	{
		Log.d(TAG, "purchase " + item + " " + currency + " " + cost + " " + quantity);
	}

	public static void currencyGiven(String givenCurrency, double givenAmount)
	{
		Log.d(TAG, "currencyGiven " + givenCurrency + " " + givenAmount);
	}

	public static void userUpdate(Map<String, String> attributes)
	{
		Log.d(TAG, "userUpdate " + attributes);
	}
}
