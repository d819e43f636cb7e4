// Stand-in for Google Mobile Ads' AdView, written for this project: a plain empty FrameLayout
// that takes a unit id and size; loadAd fetches nothing, so no ad is ever shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout
{
	public AdView(Context context)
	{
		super(context);
	}

	public void setAdUnitId(String adUnitId)
	{
	}

	public void setAdSize(AdSize adSize)
	{
	}

	public void loadAd(AdRequest request)
	{
		// No ads here: the view stays empty.
	}
}
