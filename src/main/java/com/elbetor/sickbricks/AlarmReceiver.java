/*
 * Turns the extras of an incoming broadcast into a posted notification: absent int extras fall
 * back to 0, the "flag" extra is ORed onto the built notification's flags, and the "Tag" extra
 * together with id 0 identifies the post.
 */
package com.elbetor.sickbricks;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Posts the notification that Kernel.PostNotif scheduled, from the extras it put; the notification
 * opens KandActivity.
 */
public class AlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, KandActivity.class), 0);
		Notification notification = new Notification.Builder(context)
			.setSmallIcon(intent.getIntExtra("icon", 0))
			.setDefaults(intent.getIntExtra("defaults", 0))
			.setContentTitle(intent.getStringExtra("contentTitle"))
			.setContentText(intent.getStringExtra("contentText"))
			.setTicker(intent.getStringExtra("message"))
			.setContentIntent(open)
			.getNotification();
		notification.flags |= intent.getIntExtra("flag", 0);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// With the id fixed at 0, a later alarm carrying the same tag replaces the earlier
		// notification instead of adding a second one.
		manager.notify(intent.getStringExtra("Tag"), 0, notification);
	}
}
