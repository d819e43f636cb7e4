// Stand-in for the Facebook SDK's Session, written for this project: a plain sign-in service with
// no network. A session opens as soon as it is asked to (state OPENED) and calls the caller's
// StatusCallback right away, on the calling thread. openActiveSessionFromCache always finds a
// cached sign-in: it makes a created, unopened session (CREATED_TOKEN_LOADED) the active one.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Session
{
	public interface StatusCallback
	{
		public void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest
	{
		private StatusCallback callback = null;

		public OpenRequest(Activity activity)
		{
		}

		public OpenRequest setPermissions(String... permissions)
		{
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback)
		{
			this.callback = callback;
			return this;
		}
	}

	private static Session activeSession = null;

	private SessionState state = SessionState.CREATED_TOKEN_LOADED;

	public static Session getActiveSession()
	{
		return activeSession;
	}

	public static Session openActiveSessionFromCache(Context context)
	{
		activeSession = new Session();
		return activeSession;
	}

	/**
	 * allowLoginUI is ignored and a session always opens, unlike the SDK, which without the login
	 * UI opens only from a cached token.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback)
	{
		if (activeSession == null)
			activeSession = new Session();
		activeSession.open(callback);
		return activeSession;
	}

	public void openForPublish(OpenRequest request)
	{
		open(request.callback);
	}

	private void open(StatusCallback callback)
	{
		state = SessionState.OPENED;
		if (callback != null)
			callback.call(this, state, null);
	}

	public boolean isOpened()
	{
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed()
	{
		// The stand-in never closes a session.
		return false;
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
		return true;
	}
}
