package com.google.android.vending.licensing;

/** Stand-in for Google's licensing library (see LicenseChecker): the plain policy. */
public class StrictPolicy implements Policy
{
}
