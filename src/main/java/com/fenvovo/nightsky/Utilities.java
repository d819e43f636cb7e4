package com.fenvovo.nightsky;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Small static helpers shared by the activities and views.
 */
public class Utilities
{
	/**
	 * Runs the activity full screen, without the status bar.
	 */
	public static void hideStatusBar(Activity activity)
	{
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Density-independent pixels to pixels for the context's display, truncated.
	 */
	public static int convertToPixels(int dp, Context context)
	{
		// E.g. 10 dp at density 1.5 is 15 px; 3 dp at 1.5 is 4.5, truncated to 4.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/**
	 * True on large and extra large screens, where the layouts show a list and its content side
	 * by side.
	 */
	public static boolean isTabletLayout(Context context)
	{
		int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// The size values rise from small to extra large, so this also takes extra large.
		return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Gives a tappable image visual feedback: an image tint that darkens it (grey, multiplied)
	 * while it is in the pressed state.
	 */
	public static void makeTouchable(ImageView view)
	{
		// The empty state set matches every state, so it comes last; the first matching set wins.
		int[][] states = new int[][] { new int[] { android.R.attr.state_pressed }, new int[] {} };
		// White multiplied leaves the image unchanged; grey darkens it.
		int[] colors = new int[] { Color.GRAY, Color.WHITE };
		view.setImageTintList(new ColorStateList(states, colors));
		// setImageTintList and setImageTintMode need API level 21.
		view.setImageTintMode(PorterDuff.Mode.MULTIPLY);
	}

	/**
	 * Loads the image off the UI thread (through the resources manager's cache) and sets it on
	 * the view on the UI thread. A failed load leaves the view as it is.
	 */
	public static void updateImageView(final ImageView imageView, final String url)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final Bitmap bitmap = ResourcesManager.getInstance().getBitmapFromURL(url);
				if (bitmap != null)
				{
					// post runs the setter on the UI thread, the only thread allowed to change
					// views.
					imageView.post(new Runnable()
					{
						@Override
						public void run()
						{
							imageView.setImageBitmap(bitmap);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Every descendant of the group (not the group itself) that is an instance of the class, in
	 * depth-first order.
	 */
	public static <T extends View> List<T> findChildrenByClass(ViewGroup parent, Class<T> childClass)
	{
		List<T> result = new ArrayList<T>();
		for (int i = 0; i < parent.getChildCount(); i++)
		{
			View child = parent.getChildAt(i);
			if (childClass.isInstance(child))
			{
				result.add(childClass.cast(child));
			}
			if (child instanceof ViewGroup)
			{
				// Each child is added before its own descendants, which gives the depth-first
				// order.
				result.addAll(findChildrenByClass((ViewGroup) child, childClass));
			}
		}
		return result;
	}
}
