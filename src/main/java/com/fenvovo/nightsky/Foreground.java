package com.fenvovo.nightsky;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Tells whether the app as a whole (any of its activities) is in the foreground. It watches the
 * activities through the Application's lifecycle callbacks: the app goes to the background when an
 * activity pauses and no activity resumes within CHECK_DELAY, and comes back to the foreground on
 * the next resume.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks
{
	public interface Listener
	{
		public void onBecameForeground();
		public void onBecameBackground();
	}

	/**
	 * Time given to the next activity to resume after one pauses, so moving between the app's
	 * own activities does not count as leaving the app.
	 */
	private static final long CHECK_DELAY = 500;

	private static Foreground instance = null;

	private boolean foreground = false;
	private boolean paused = true;
	/**
	 * Main looper: the check runs on the UI thread, where the lifecycle callbacks run, so the
	 * flags are only touched from one thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private Runnable check = null;
	private ArrayList<Listener> listeners = new ArrayList<Listener>();

	/** One instance, registered on the Application by the first call. */
	public static Foreground get(Context context)
	{
		// Later calls return the same instance and register nothing again, whatever context they
		// pass.
		if (instance == null)
		{
			instance = new Foreground();
			((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(instance);
		}
		return instance;
	}

	private Foreground()
	{
	}

	public void addListener(Listener listener)
	{
		listeners.add(listener);
	}

	public void removeListener(Listener listener)
	{
		listeners.remove(listener);
	}

	@Override
	public void onActivityResumed(Activity activity)
	{
		paused = false;
		// Listeners hear only the change from background, not every resume.
		boolean wasBackground = !foreground;
		foreground = true;

		if (check != null)
		{
			// A pending background check is dropped because an activity came back in time.
			handler.removeCallbacks(check);
			check = null;
		}

		if (wasBackground)
		{
			for (Listener listener : listeners)
			{
				listener.onBecameForeground();
			}
		}
	}

	@Override
	public void onActivityPaused(Activity activity)
	{
		paused = true;

		if (check != null)
		{
			// At most one check is pending; each pause restarts the CHECK_DELAY wait.
			handler.removeCallbacks(check);
		}
		check = new Runnable()
		{
			@Override
			public void run()
			{
				check = null;
				// Both flags are read when it runs: background is reported only when no resume
				// followed within CHECK_DELAY.
				if (foreground && paused)
				{
					foreground = false;
					for (Listener listener : listeners)
					{
						listener.onBecameBackground();
					}
				}
			}
		};
		handler.postDelayed(check, CHECK_DELAY);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState)
	{
	}

	@Override
	public void onActivityStarted(Activity activity)
	{
	}

	@Override
	public void onActivityStopped(Activity activity)
	{
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState)
	{
	}

	@Override
	public void onActivityDestroyed(Activity activity)
	{
	}
}
