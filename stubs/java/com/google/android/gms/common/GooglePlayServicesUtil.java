// Stand-in for Google Play services' GooglePlayServicesUtil, written for this project: it always
// says the services are there, so the community screen can be reached.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil
{
	public static int isGooglePlayServicesAvailable(Context context)
	{
		return ConnectionResult.SUCCESS;
	}
}
