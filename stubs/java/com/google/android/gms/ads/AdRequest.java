// Stand-in for Google Mobile Ads' AdRequest and its Builder, written for this project: an empty
// request, since the AdView stand-in fetches no ads.
package com.google.android.gms.ads;

public class AdRequest
{
	private AdRequest()
	{
	}

	public static class Builder
	{
		public AdRequest build()
		{
			return new AdRequest();
		}
	}
}
