/*
 * Receives the downloader service's alarm broadcasts and only prints a line to standard output.
 */
package com.elbetor.sickbricks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class KandAlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		System.out.println("alarm try");
	}
}
