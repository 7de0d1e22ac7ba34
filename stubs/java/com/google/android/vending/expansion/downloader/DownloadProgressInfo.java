package com.google.android.vending.expansion.downloader;

/** Stand-in for the Play expansion-file downloader (see impl.DownloaderService): bytes so far. */
public class DownloadProgressInfo
{
	public long mOverallTotal;
	public long mOverallProgress;

	public DownloadProgressInfo(long overallTotal, long overallProgress)
	{
		mOverallTotal = overallTotal;
		mOverallProgress = overallProgress;
	}
}
