package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

/** Stand-in for the Play expansion-file downloader (see impl.DownloaderService): the client side. */
public interface IStub
{
	Messenger getMessenger();

	void connect(Context c);

	void disconnect(Context c);
}
