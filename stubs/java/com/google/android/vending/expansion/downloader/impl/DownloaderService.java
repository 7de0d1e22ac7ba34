package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.StrictPolicy;

/**
 * Stand-in for the Play expansion-file downloader service, which can't be had here. When started
 * it asks the licence server (the licensing stand-in, which always refuses) whether the app may
 * fetch its files, and sends the resulting state to the client's messenger, which reaches it
 * through the messenger that onBind gives.
 */
public abstract class DownloaderService extends Service
{
	private Messenger client;
	private int state;

	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			client = msg.replyTo;
			report();
		}
	});

	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	public abstract String getAlarmReceiverClassName();

	@Override
	public IBinder onBind(Intent intent)
	{
		return messenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		new LicenseChecker(this, new StrictPolicy(), getPublicKey()).checkAccess(new LicenseCheckerCallback()
		{
			public void allow(int reason)
			{
				// never comes: the files' addresses would come with a licence, and the server refuses
			}

			public void dontAllow(int reason)
			{
				state = IDownloaderClient.STATE_FAILED_UNLICENSED;
				report();
			}

			public void applicationError(int errorCode)
			{
				state = IDownloaderClient.STATE_FAILED_FETCHING_URL;
				report();
			}
		});
		return START_NOT_STICKY;
	}

	private void report()
	{
		if (client == null || state == 0)
			return;
		try
		{
			client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
		}
		catch (RemoteException e)
		{
			Log.e("Downloader", "client gone: " + e);
		}
	}
}
