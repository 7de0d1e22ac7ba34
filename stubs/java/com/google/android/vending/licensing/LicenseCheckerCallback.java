package com.google.android.vending.licensing;

/** Stand-in for Google's licensing library (see LicenseChecker): where the answer goes. */
public interface LicenseCheckerCallback
{
	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}
