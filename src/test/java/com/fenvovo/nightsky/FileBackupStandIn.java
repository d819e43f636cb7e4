package com.fenvovo.nightsky;

import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for the native part of Android's file backup helper (FileBackupHelperBase, under
 * SharedPreferencesBackupHelper), which Robolectric leaves out, written for this project: a backup
 * writes each file whole as one entity under its key, a restore writes it back. A Robolectric
 * shadow, registered through META-INF/services so every test keeps the same configuration.
 */
public class FileBackupStandIn implements ShadowProvider
{
	@Implements(className = "android.app.backup.FileBackupHelperBase", isInAndroidSdk = false)
	public static class ShadowFileBackupHelperBase
	{
		@Implementation
		protected static void performBackup_checked(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState,
				String[] files, String[] keys) throws IOException
		{
			for (int i = 0; i < files.length; i++)
			{
				byte[] bytes = Files.readAllBytes(new File(files[i]).toPath());
				data.writeEntityHeader(keys[i], bytes.length);
				data.writeEntityData(bytes, bytes.length);
			}
		}

		@Implementation
		protected boolean writeFile(File file, BackupDataInputStream data) throws IOException
		{
			byte[] bytes = new byte[data.size()];
			for (int read = 0; read < bytes.length; )
			{
				read += data.read(bytes, read, bytes.length - read);
			}
			Files.write(file.toPath(), bytes);
			return true;
		}
	}

	@Override
	public void reset(ClassTracker classTracker)
	{
	}

	@Override
	public String[] getProvidedPackageNames()
	{
		return new String[0];
	}

	@Override
	public Collection<Map.Entry<String, String>> getShadows()
	{
		return Collections.singletonList(Map.entry("android.app.backup.FileBackupHelperBase", ShadowFileBackupHelperBase.class.getName()));
	}
}
