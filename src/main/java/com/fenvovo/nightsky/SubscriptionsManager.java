/*
 * Keeps the subscription expiry time, in milliseconds, in the "subs" shared preferences and tells
 * registered listeners when it is extended. After every write it signals the backup service, and
 * the file is backed up by the backup agent. restore asks the platform to restore that file and
 * then runs a one-time grant that gives installs marked pro six months. isActive compares the
 * stored expiry with the current time.
 */
package com.fenvovo.nightsky;

import android.app.backup.BackupManager;
import android.app.backup.RestoreObserver;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;

public class SubscriptionsManager 
{
	public interface SubscriptionsUpdateListener
	{
		void onSubscriptionsUpdate();
	};

	private static SubscriptionsManager instance = null;
	private Context context = null;
	private ArrayList<SubscriptionsUpdateListener> listeners = new ArrayList<SubscriptionsUpdateListener>();

	private SubscriptionsManager(Context context)
	{
		this.context = context;
	}

	/**
	 * The first call needs a non-null context, because its application context is stored. The
	 * no-argument form passes null, so it only works once an instance exists. Later calls ignore
	 * the context.
	 */
	public static SubscriptionsManager getInstance(Context context) 
	{
		if (instance == null)
		{
			instance = new SubscriptionsManager(context.getApplicationContext());
		}

		return instance;
	}
	
	public static SubscriptionsManager getInstance()
	{
		return getInstance(null);
	}

	public long getExpirationDate()
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences("subs", Context.MODE_PRIVATE);
		// With nothing stored, the default is the current time, so isActive sees now > now and
		// returns false.
		return sharedPreferences.getLong("expire", System.currentTimeMillis());
	}

	/**
	 * Adds the duration to the stored expiry, or to the current time if none is stored or the
	 * stored expiry is already in the past.
	 */
	public void extend(long additionalDuration)
	{
		// Example: if the stored expiry was one day ago, the new expiry is now plus the duration.
		// The day already lapsed is not counted.
		long expirationDate = Math.max(getExpirationDate(), System.currentTimeMillis());
		
		SharedPreferences subscriptions = context.getSharedPreferences("subs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = subscriptions.edit();
		editor.putLong("expire", expirationDate + additionalDuration);
		editor.commit();

		BackupManager backupManager = new BackupManager(context);
		backupManager.dataChanged();	// This will ensure that subscriptions are backed up to the cloud

		// Listeners run on the calling thread, after the new value has been committed.
		for (SubscriptionsUpdateListener listener : listeners)
		{
			listener.onSubscriptionsUpdate();
		}
	}

	/**
	 * Runs at most once per stored data: the "pro" flag is set even when VersionManager.isPro is
	 * false, so later calls do nothing.
	 */
	private void provideFreeGold()
	{
		SharedPreferences subscriptions = context.getSharedPreferences("subs", Context.MODE_PRIVATE);
		if (subscriptions.getBoolean("pro", false) == false)
		{
			SharedPreferences.Editor editor = subscriptions.edit();
			if (VersionManager.isPro(context) == true)
			{
				// 86400000 ms is one day, so this is now plus 180 days. It replaces any stored
				// expiry instead of adding to it.
				editor.putLong("expire", System.currentTimeMillis() + (86400000L * 30 * 6));
			}
			editor.putBoolean("pro", true);
			editor.commit();

			BackupManager backupManager = new BackupManager(context);
			backupManager.dataChanged();	// This will ensure that subscriptions are backed up to the cloud
		}
	}

	public void restore()
	{
		try
		{
			BackupManager backupManager = new BackupManager(context);
			backupManager.requestRestore(new RestoreObserver()	// Request subscriptions restore
			{
				@Override
				public void restoreStarting(int numPackages)
				{
					super.restoreStarting(numPackages);
				}

				@Override
				public void onUpdate(int nowBeingRestored, String currentPackage)
				{
					super.onUpdate(nowBeingRestored, currentPackage);
				}

				@Override
				public void restoreFinished(int error)
				{
					// The error code is not checked, so the grant runs after a failed restore as
					// well as after a successful one.
					super.restoreFinished(error);

					provideFreeGold();	// In case there is no data
				}
			});
		}
		catch (Exception error)
		{
			Log.e(SubscriptionsManager.class.getSimpleName(), "Unable to restore subscriptions: " + error.getMessage());
		}
	}

	public void registerListener(SubscriptionsUpdateListener newListener)
	{
		listeners.add(newListener);
	}

	public void removeListener(SubscriptionsUpdateListener removedListener)
	{
		listeners.remove(removedListener);
	}
	
	public boolean isActive()
	{
		return (getExpirationDate() > System.currentTimeMillis());
	}
}
