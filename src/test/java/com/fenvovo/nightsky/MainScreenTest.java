/*
 * Each test starts MainActivity on a freshly prepared host, then clicks the main screen's buttons
 * and reads the visibility of the views they show or hide. @Before resets the app's singletons and
 * backend through Host.prepare before the launch. @After destroys every MainActivity that Host
 * started, so no timers or posted work carry into the next test.
 */
package com.fenvovo.nightsky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
	/**
	 * Runs after every test, including a failed one, so the started activity's views leave the
	 * window and stop posting.
	 */
	@After
	public void finish()
	{
		Host.finish();
	}

	private MainActivity activity;

	@Before
	public void start()
	{
		// Prepare comes before the launch: it clears the singletons that the new activity would
		// otherwise reuse from the previous test.
		Host.prepare();
		// A dense screen: three pixels a dp on Robolectric's 320 x 470 dp screen
		RuntimeEnvironment.setQualifiers("xxhdpi");
		// The qualifiers are set before this, so the layout is inflated at that density. startMain
		// returns only once the loading screen is hidden, so every test begins on the finished
		// main screen.
		activity = Host.startMain().get();
	}

	@Test
	public void startsAndHidesTheLoadingScreenWithTheMainButtonsShown()
	{
		// When loading ends, the loading view is not removed but set to GONE, so it can still be
		// found and its bar read at 100.
		LoadingView loading = Utilities.findChildrenByClass((ViewGroup) activity.findViewById(R.id.base_layout), LoadingView.class).get(0);
		assertEquals(View.GONE, loading.getVisibility());
		assertEquals(100, ((ProgressBar) loading.findViewById(R.id.loading_bar)).getProgress());
		for (int id : new int[] {R.id.view_button, R.id.share_button, R.id.info_button, R.id.search_button})
		{
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
			// A tenth of the screen's width, 32 dp, under the 60 dp cap
			assertEquals(96, activity.findViewById(id).getLayoutParams().width);
		}
		// A non-null renderer instance shows that the GL engine was set up during the start.
		assertNotNull(GLRenderer.getInstance());
	}

	@Test
	public void infoButtonShowsAndHidesItsMenuWithTheCompassOnlyWhileTrackingIsOff()
	{
		// The info menu's five buttons, which the info button shows and hides together.
		int[] menu = {R.id.news_button, R.id.clouds_button, R.id.community_button, R.id.traveller_button, R.id.options_button};
		activity.findViewById(R.id.info_button).performClick();
		for (int id : menu)
		{
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
		assertEquals(View.VISIBLE, activity.findViewById(R.id.compass_button).getVisibility());

		// The compass click turns tracking on, which the last check relies on: the menu reopened
		// below shows without the compass.
		activity.findViewById(R.id.compass_button).performClick();
		activity.findViewById(R.id.info_button).performClick();
		for (int id : menu)
		{
			assertEquals(View.GONE, activity.findViewById(id).getVisibility());
		}
		activity.findViewById(R.id.info_button).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.compass_button).getVisibility());
	}

	@Test
	public void shareButtonShowsAndHidesItsTwoButtons()
	{
		// Each click toggles both share buttons together, first to VISIBLE and then back to GONE.
		activity.findViewById(R.id.share_button).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.share_app_button).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.share_sky_button).getVisibility());
		activity.findViewById(R.id.share_button).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.share_app_button).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.share_sky_button).getVisibility());
	}
}
