package com.fiksu.asotracking;

import android.app.Application;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Fiksu ad-tracking SDK, which can't be had here: each call is logged under the
 * tag "Fiksu" instead of being uploaded.
 */
public class FiksuTrackingManager
{
	public enum RegistrationEvent
	{
		EVENT1, EVENT2, EVENT3
	}

	public enum PurchaseEvent
	{
		EVENT1
	}

	public static void initialize(Application application)
	{
		Log.d("Fiksu", "initialize");
	}

	public static void uploadRegistration(Context context, RegistrationEvent event)
	{
		Log.d("Fiksu", "uploadRegistration " + event);
	}

	public static void uploadPurchase(Context context, PurchaseEvent event, double price, String currency)
	{
		Log.d("Fiksu", "uploadPurchase " + event + " " + price + " " + currency);
	}
}
