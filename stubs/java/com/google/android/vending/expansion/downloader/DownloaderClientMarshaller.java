package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

/**
 * Stand-in for the Play expansion-file downloader (see impl.DownloaderService): starts the service,
 * and gives the client a stub that binds to it and hands the service's state messages to the
 * client on the main looper.
 */
public class DownloaderClientMarshaller
{
	public static final int LVL_CHECK_REQUIRED = 1;
	public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;

	/**
	 * Unlike the Play downloader library, this stub never checks for missing files and ignores the
	 * notification intent: it always starts the service and answers LVL_CHECK_REQUIRED.
	 */
	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass)
	{
		context.startService(new Intent(context, serviceClass));
		return LVL_CHECK_REQUIRED;
	}

	public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass)
	{
		return new IStub()
		{
			private boolean bound;

			private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper())
			{
				@Override
				public void handleMessage(Message msg)
				{
					// Progress messages, which the library also passes to its client, are dropped
					// here.
					if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED)
						client.onDownloadStateChanged(msg.arg1);
				}
			});

			private final ServiceConnection connection = new ServiceConnection()
			{
				public void onServiceConnected(ComponentName name, IBinder service)
				{
					client.onServiceConnected(new Messenger(service));
				}

				public void onServiceDisconnected(ComponentName name)
				{
				}
			};

			public Messenger getMessenger()
			{
				return messenger;
			}

			public void connect(Context c)
			{
				bound = c.bindService(new Intent(c, serviceClass), connection, Context.BIND_AUTO_CREATE);
			}

			public void disconnect(Context c)
			{
				if (bound)
					c.unbindService(connection);
				bound = false;
			}
		};
	}
}
