// Stand-in for Google Mobile Ads' AdView, written for this project: a plain empty FrameLayout
// that keeps the unit id and size it is given; loadAd fetches nothing, so no ad is ever shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout
{
	private String adUnitId = null;
	private AdSize adSize = null;

	public AdView(Context context)
	{
		super(context);
	}

	public void setAdUnitId(String adUnitId)
	{
		this.adUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize)
	{
		this.adSize = adSize;
	}

	public void loadAd(AdRequest request)
	{
		// No ads here: the view stays empty.
	}
}
