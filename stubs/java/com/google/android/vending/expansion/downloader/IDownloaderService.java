package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/** Stand-in for the Play expansion-file downloader (see impl.DownloaderService): the service. */
public interface IDownloaderService
{
	void onClientUpdated(Messenger clientMessenger);
}
