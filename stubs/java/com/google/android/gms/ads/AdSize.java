// Stand-in for Google Mobile Ads' AdSize, written for this project: the one size MainActivity
// asks for, as a plain token.
package com.google.android.gms.ads;

public class AdSize
{
	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize()
	{
	}
}
