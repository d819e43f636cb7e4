// Stand-in for the Facebook SDK's HttpMethod, written for this project: the method SharingManager
// sends its photo request with.
package com.facebook;

public enum HttpMethod
{
	/**
	 * Only POST, unlike the Facebook SDK, whose HttpMethod also has GET and DELETE.
	 */
	POST
}
