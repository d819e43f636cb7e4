// Stand-in for Google Play services' ConnectionResult, written for this project: only the
// SUCCESS code that MainActivity compares GooglePlayServicesUtil's answer with.
package com.google.android.gms.common;

public class ConnectionResult
{
	public static final int SUCCESS = 0;
}
