/*
 * Decides the build variant by a substring of the application's package name; a null context
 * counts as pro and not lite.
 */
package com.fenvovo.nightsky;

import android.content.Context;

public class VersionManager {

	public static boolean isPro(final Context context) {
		if (context == null) {
			return true;
		} else {
			return context.getApplicationContext().getPackageName().contains("pro");
		}
	}

	public static boolean isLite(final Context context) {
		if (context == null) {
			return false;
		} else {
			return context.getApplicationContext().getPackageName().contains("lite");
		}
	}

}
