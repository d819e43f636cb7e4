package com.fenvovo.nightsky;

import android.app.Activity;
import android.content.Intent;

import com.facebook.Session;

/**
 * Base for activities that may sign in to Facebook while sharing: the sign-in screen's result is
 * handed on to the active Facebook session.
 */
public class ActivityWithFacebook extends Activity
{
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		Session session = Session.getActiveSession();
		if (session != null)
		{
			session.onActivityResult(this, requestCode, resultCode, data);
		}
	}
}
