/*
 * Configures the expansion-file downloader service by handing its public key, salt and alarm
 * receiver class to the library base class. It prints a line at creation, at each start command
 * and at destruction, and otherwise defers to the base behaviour.
 */
package com.elbetor.sickbricks;

import android.content.Intent;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class KandDownloaderService extends DownloaderService
{
	public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	public final byte[] SALT = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	
	@Override
	public String getPublicKey()
	{
		return BASE64_PUBLIC_KEY;
	}
	
	@Override
	public byte[] getSALT()
	{
		return SALT;
	}
	
	@Override
	public String getAlarmReceiverClassName()
	{
		// Gives the base service KandAlarmReceiver by class name as the receiver for its alarms.
		return KandAlarmReceiver.class.getName();
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		System.out.println("service lance");
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		System.out.println("on start service");
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		System.out.println("service supprime");
		super.onDestroy();
	}
}
