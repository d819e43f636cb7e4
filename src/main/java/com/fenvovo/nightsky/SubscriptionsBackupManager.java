/*
 * Backup agent that registers the "subs" shared preferences file, under the same key, for platform
 * backup and restore.
 */
package com.fenvovo.nightsky;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class SubscriptionsBackupManager extends BackupAgentHelper
{    
	public void onCreate()
	{
		super.onCreate();
		
		SharedPreferencesBackupHelper preferences = new SharedPreferencesBackupHelper(this, "subs");
		addHelper("subs", preferences);
	}
}
