package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * Stand-in for the Play expansion-file downloader (see impl.DownloaderService): the client's proxy
 * of the service, which hands the client's messenger on to the service's messenger.
 */
public class DownloaderServiceMarshaller
{
	public static IDownloaderService CreateProxy(final Messenger service)
	{
		return new IDownloaderService()
		{
			public void onClientUpdated(Messenger clientMessenger)
			{
				Message msg = Message.obtain();
				msg.replyTo = clientMessenger;
				try
				{
					service.send(msg);
				}
				catch (RemoteException e)
				{
					Log.e("Downloader", "service gone: " + e);
				}
			}
		};
	}
}
