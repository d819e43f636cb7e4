package com.fenvovo.nightsky;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;

/**
 * Base for activities that may sign in to Facebook while sharing: the sign-in screen's result is
 * handed on to the active Facebook session. Opened by itself, it is the screen the twitter_callback
 * address opens when a Twitter login comes back.
 */
public class ActivityWithFacebook extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// An intent without data, as when a subclass is started the usual way, skips the Twitter
		// step.
		if (getIntent().getData() != null)
		{
			SharingManager.getInstance().handleTwitterCallback(this, getIntent().getData());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// With no active Facebook session the result is left to super and subclasses.
		Session session = Session.getActiveSession();
		if (session != null)
		{
			session.onActivityResult(this, requestCode, resultCode, data);
		}
	}
}
