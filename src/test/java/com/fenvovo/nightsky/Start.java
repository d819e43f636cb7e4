package com.fenvovo.nightsky;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app as a user does, from the launcher, and prints what the main screen
 * shows. Not part of the default test run; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start()
	{
		Host.prepare();
		MainActivity activity = Host.startMain().get();
		System.out.println("Main screen of " + activity.getString(R.string.app_name) + ":");
		print(activity.getWindow().getDecorView(), "");
	}

	private static void print(View view, String indent)
	{
		// Views that are invisible or gone are skipped together with all their children.
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		// getResourceEntryName throws for an id that has no resource name, such as a generated
		// one. Views with no id print none.
		String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + id + text);
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
