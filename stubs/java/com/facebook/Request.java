// Stand-in for the Facebook SDK's Request, written for this project: no network; executeAsync
// records the request in the static field lastExecuted (for tests) and completes it at once, on
// the calling thread, with a successful Response.
package com.facebook;

import android.os.Bundle;

public class Request
{
	public interface Callback
	{
		public void onCompleted(Response response);
	}

	// The last request executed, for tests to read
	public static Request lastExecuted = null;

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback)
	{
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod;
		this.callback = callback;
	}

	public Session getSession()
	{
		return session;
	}

	public String getGraphPath()
	{
		return graphPath;
	}

	public Bundle getParameters()
	{
		return parameters;
	}

	public HttpMethod getHttpMethod()
	{
		return httpMethod;
	}

	public void executeAsync()
	{
		lastExecuted = this;
		if (callback != null)
			callback.onCompleted(new Response(null));
	}
}
