package com.swrve.sdk.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the Swrve SDK's push service (see SwrveSDK): logs each push message under the tag
 * "SwrveGcm" instead of showing it.
 */
public class SwrveGcmIntentService extends IntentService
{
	public SwrveGcmIntentService()
	{
		super("SwrveGcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Log.d("SwrveGcm", "push " + intent.getExtras());
	}
}
