/*
 * Holds the activity it is created with and that activity's application context; the purchasing
 * listener reaches the activity through the public mainActivity field.
 */
package com.elbetor.sickbricks;

import android.content.Context;

public class AmzIapManager
{

	private static final String TAG = "AMAZON";

	private static final String CONSUMED = "CONSUMED";
	private static final String REMAINING = "REMAINING";

	public final KandActivity mainActivity;
	private final Context context;

	public AmzIapManager(KandActivity mainactivity)
	{
		mainActivity = mainactivity;
		// Grab a reference to the application context
		context = mainActivity.getApplicationContext();
	}

}
