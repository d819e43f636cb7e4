// Stand-in for the Facebook SDK's Response, written for this project: the answer a Request stand-in
// completes with; getError() is null for the successful answers it gives.
package com.facebook;

public class Response
{
	private final Exception error;

	Response(Exception error)
	{
		this.error = error;
	}

	/**
	 * Gives an Exception, unlike the SDK, whose getError gives a FacebookRequestError.
	 */
	public Exception getError()
	{
		return error;
	}
}
