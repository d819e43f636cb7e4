// Stand-in for the Facebook SDK's Request, written for this project: no network; executeAsync
// completes the request at once, on the calling thread, with a successful Response.
package com.facebook;

import android.os.Bundle;

public class Request
{
	public interface Callback
	{
		public void onCompleted(Response response);
	}

	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback)
	{
		this.callback = callback;
	}

	/**
	 * Returns nothing, unlike the SDK, whose executeAsync returns the RequestAsyncTask it runs on.
	 */
	public void executeAsync()
	{
		if (callback != null)
			callback.onCompleted(new Response(null));
	}
}
