// Stand-in for the Crashlytics crash reporter, written for this project: start does nothing,
// no reports are sent anywhere.
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics
{
	public static void start(Context context)
	{
	}
}
