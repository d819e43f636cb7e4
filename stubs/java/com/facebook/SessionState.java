// Stand-in for the Facebook SDK's SessionState, written for this project: the states the Session
// stand-in goes through (made from the cache, then opened).
package com.facebook;

/**
 * Only three states, unlike the SDK, which also has CREATED, OPENING and the closed states.
 */
public enum SessionState
{
	CREATED_TOKEN_LOADED,
	OPENED,
	OPENED_TOKEN_UPDATED
}
