package com.google.android.vending.licensing;

/** Stand-in for Google's licensing library (see LicenseChecker): the answers' reasons. */
public interface Policy
{
	int LICENSED = 0x0100;
	int NOT_LICENSED = 0x0231;
	int RETRY = 0x0123;
}
