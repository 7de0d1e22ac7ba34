package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google's licensing library and its licence server, which can't be had here: the
 * server always refuses, so every check answers dontAllow(Policy.NOT_LICENSED), later, on the main
 * looper.
 */
public class LicenseChecker
{
	/**
	 * Ignores both arguments; the library throws IllegalArgumentException on a malformed key.
	 */
	public LicenseChecker(Context context, Policy policy, String encodedPublicKey)
	{
	}

	public void checkAccess(final LicenseCheckerCallback callback)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				callback.dontAllow(Policy.NOT_LICENSED);
			}
		});
	}
}
