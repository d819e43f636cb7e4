/*
 * Drives MainActivity through Robolectric to check switching between the sky and the globe, planet
 * taps with their upgrade and purchase offers, compass tracking, the time machine and
 * light-spectrum pickers, rotation, the upgrade pager and the notification banner. Every test
 * starts from a launch made by Host.prepare and Host.startMain, and Host.finish runs after each
 * one. Helpers find views by id, read the resource a drawable was built from, and send key, click
 * and touch events. Results that come from the GL thread or from timers are polled with
 * Host.waitFor, up to a timeout in milliseconds.
 */
package com.fenvovo.nightsky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SkyAndGlobeTest
{
	/**
	 * Kept beside the activity so the rotation test can deliver a configuration change through it
	 * and check that the same instance is still in use.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@After
	public void finish()
	{
		// JUnit runs this after every test, including failed ones.
		Host.finish();
	}

	@Before
	public void start()
	{
		Host.prepare();
		controller = Host.startMain();
		activity = controller.get();
	}

	private View view(int id)
	{
		return activity.findViewById(id);
	}

	private String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int viewButtonImage()
	{
		// Reads the resource id that the Robolectric shadow recorded for the background drawable,
		// so tests can compare it with R.drawable constants.
		return shadowOf(view(R.id.view_button).getBackground()).getCreatedFromResId();
	}

	private void backKey()
	{
		// Both halves of a press are sent, as a real key delivers them, because Activity's default
		// back handling acts on the release.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private void showGlobe()
	{
		view(R.id.view_button).performClick();
		// The globe UI is polled for up to 5000 ms rather than checked right after the click.
		Host.waitFor(() -> view(R.id.globe_ui).getVisibility() == View.VISIBLE, 5000);
	}

	/** A finger dragged 100 pixels to the left across the view. */
	private static void drag(View view)
	{
		// Every event in the gesture shares this down time, and each event time moves forward from
		// it.
		long down = SystemClock.uptimeMillis();
		// The vertical midpoint keeps the whole drag inside the view, whatever its height.
		int y = view.getHeight() / 2;
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 150, y, 0));
		for (int x = 140; x >= 50; x -= 10)
		{
			// There are ten moves, at x = 140, 130, ... 50. The event time is down + 150 − x, so
			// the moves land 10 ms apart from +10 to +100 ms, a steady 1 pixel per millisecond.
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + 150 - x, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		// The release uses the last move's position and time: x = 50 at +100 ms.
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 50, y, 0));
	}

	@Test
	public void viewButtonAndBackKeySwitchBetweenSkyAndGlobe()
	{
		// The view button shows the globe image while the sky is on screen and the stars image
		// while the globe is.
		assertEquals(R.drawable.globe_button, viewButtonImage());
		showGlobe();
		assertEquals(R.drawable.stars_button, viewButtonImage());
		assertEquals("Visiting Earth", text(R.id.notification_title));
		assertEquals(activity.getString(R.string.notification_solar_system_hint), text(R.id.notification_hint));

		// Going back from the globe updates the button and the banner at once, but the globe UI is
		// hidden later, hence the poll.
		backKey();
		assertEquals(R.drawable.globe_button, viewButtonImage());
		assertEquals(activity.getString(R.string.notification_sky_view_title), text(R.id.notification_title));
		Host.waitFor(() -> view(R.id.globe_ui).getVisibility() == View.GONE, 5000);

		// In the sky the back key leaves the app without switching
		backKey();
		assertEquals(R.drawable.globe_button, viewButtonImage());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void planetTapsOfferTheUpgradeOrTheInfoPackAndOnceItIsBoughtSwitchToEarthOrOpenSearch()
	{
		showGlobe();
		// Without the info pack, Mars opens the upgrade view and Earth opens a purchase dialog. A
		// tap on the overlay dismisses the upgrade view.
		view(R.id.mars_item).performClick();
		assertEquals(View.VISIBLE, UpgradeView.getInstance().getVisibility());
		UpgradeView.getInstance().findViewById(R.id.upgrade_view_overlay).performClick();
		assertEquals(View.GONE, UpgradeView.getInstance().getVisibility());

		view(R.id.earth_item).performClick();
		AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.purchase_info_pack_message), shadowOf(offer).getMessage().toString());
		// The product is marked bought in BillingStandIn before the positive button is tapped, and
		// the wait below expects AppSettings to report the pack as purchased within 5000 ms.
		BillingStandIn.markBought(activity.getString(R.string.purchase_info_pack_id));
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> AppSettings.getInstance().isInfoPackPurchased(), 5000);

		// The planet shown opens Search on it
		shadowOf(activity).clearNextStartedActivities();
		view(R.id.earth_item).performClick();
		// Because the recorded starts were cleared just before, this is the intent started by the
		// Earth tap and not an earlier one.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("Earth", intent.getStringExtra("initial_object"));

		// Search shows Mars on the solar system
		view(R.id.search_button).performClick();
		// Shadows record started intents without launching them, so Robolectric builds the
		// SearchActivity from the intent and takes it through setup.
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		ListView list = (ListView) search.findViewById(R.id.items_list);
		// Every list item named Mars is clicked; the loop does not stop at the first match.
		for (int i = 0; i < list.getCount(); i++)
		{
			if (((InfoPackManager.InfoPackItem) list.getItemAtPosition(i)).getName().equals("Mars"))
			{
				list.performItemClick(null, i, i);
			}
		}
		// The page opened for Mars is taken to be the last ObjectInfoView child found under
		// base_layout.
		List<ObjectInfoView> pages = Utilities.findChildrenByClass((ViewGroup) search.findViewById(R.id.base_layout), ObjectInfoView.class);
		pages.get(pages.size() - 1).findViewById(R.id.locate_button).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Pressing locate and then the dialog's negative button closes Search. The poll waits for
		// it to finish before the main screen is tapped again.
		Host.waitFor(search::isFinishing, 5000);

		// Earth is another planet now: the engine switches to it, then it opens Search
		view(R.id.earth_item).performClick();
		// Because Earth is no longer the planet shown, this tap changes the banner at once and
		// starts no activity.
		assertEquals("Visiting Earth", text(R.id.notification_title));
		assertNull(shadowOf(activity).getNextStartedActivity());
		AtomicBoolean switched = new AtomicBoolean();
		// A marker event is queued on the surface. Once it has run, the events queued before it
		// have had their turn, so the next Earth tap opens Search.
		ApplicationGLSurface.getInstance().queueEvent(() -> switched.set(true));
		Host.waitFor(switched::get, 5000);
		view(R.id.earth_item).performClick();
		assertEquals(SearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void compassTurnsTrackingOnAndItsButtonHidesUntilTheSkyIsDraggedByHand()
	{
		// The info button is tapped first to reach the compass button.
		view(R.id.info_button).performClick();
		view(R.id.compass_button).performClick();
		assertEquals(activity.getString(R.string.notification_sky_tracking_title), text(R.id.notification_title));
		assertEquals(activity.getString(R.string.notification_sky_tracking_hint), text(R.id.notification_hint));

		// A frame, as the GL thread draws it
		ApplicationGLSurface surface = ApplicationGLSurface.getInstance();
		// Calls onDrawFrame with a null GL object on the surface's queue. The test queues it by
		// hand, one frame per queueEvent call.
		Runnable frame = () -> GLRenderer.getInstance().onDrawFrame(null);
		surface.queueEvent(frame);
		// A single frame with tracking on is enough for the compass button to hide.
		Host.waitFor(() -> view(R.id.compass_button).getVisibility() == View.GONE, 5000);

		drag(surface);
		// A frame is queued on every poll, because the check depends on frames drawn after the
		// drag.
		Host.waitFor(() ->
		{
			surface.queueEvent(frame);
			return view(R.id.compass_button).getVisibility() == View.VISIBLE;
		}, 5000);
	}

	@Test
	public void timeMachineAndLightSpectrumShowInTheSkyAndTheirPickersOfferTheUpgrade()
	{
		TimeMachineView timeMachine = (TimeMachineView) view(R.id.time_machine_view);
		LightSpectrumArrayView spectrum = (LightSpectrumArrayView) view(R.id.light_spectum_ui);
		// From the start, the title under the line's centre marker is the shown year
		View marker = view(R.id.time_machine_current_item);
		// Holds the x and y from getLocationInWindow. It is reused for the marker and then for
		// each title.
		int[] at = new int[2];
		marker.getLocationInWindow(at);
		// The marker's midpoint in window pixels. For example, a marker at x = 100 that is 40 wide
		// gives 120.
		int centre = at[0] + marker.getWidth() / 2;
		ViewGroup titles = (ViewGroup) view(R.id.time_machine_items_names);
		String underMarker = null;
		for (int i = 0; i < titles.getChildCount(); i++)
		{
			titles.getChildAt(i).getLocationInWindow(at);
			// A title sits under the marker when its span [left, left + width) holds the centre.
			// With a centre of 120, a title from 90 to 150 matches, but one from 80 to 120 does
			// not. If several titles match, the last one wins.
			if (at[0] <= centre && centre < at[0] + titles.getChildAt(i).getWidth())
			{
				underMarker = ((TextView) titles.getChildAt(i)).getText().toString();
			}
		}
		assertEquals(text(R.id.time_machine_year), underMarker);
		// In the sky both panels are drawn at alpha 0.1. On the globe they fade to 0, and the back
		// key brings them back to 0.1.
		assertEquals(0.1f, timeMachine.getAlpha(), 0.001f);
		assertEquals(0.1f, spectrum.getAlpha(), 0.001f);
		showGlobe();
		Host.waitFor(() -> timeMachine.getAlpha() == 0 && spectrum.getAlpha() == 0, 5000);
		backKey();
		Host.waitFor(() -> timeMachine.getAlpha() == 0.1f && spectrum.getAlpha() == 0.1f, 5000);

		// The time machine's list returns to the current year
		String year = text(R.id.time_machine_year);
		View items = timeMachine.findViewById(R.id.time_machine_items);
		// The starting scroll offset is the current year's position in the list.
		int yearPosition = items.getScrollX();
		drag(items);
		// Right after the drag the list has moved. Once the upgrade view opens, it is back at the
		// year's offset, showing the same year, with reset disabled.
		assertTrue(items.getScrollX() != yearPosition);
		Host.waitFor(() -> UpgradeView.getInstance().getVisibility() == View.VISIBLE, 5000);
		assertEquals(yearPosition, items.getScrollX());
		assertEquals(year, text(R.id.time_machine_year));
		assertFalse(view(R.id.time_machine_reset).isEnabled());
		UpgradeView.getInstance().findViewById(R.id.upgrade_view_overlay).performClick();

		// The setting starts at 2 and must read 5 after the drag and the upgrade offer. Index 5 is
		// the segment the rotation test finds under the marker at launch.
		AppSettings.getInstance().setLightSpectrum(2);
		drag(spectrum.findViewById(R.id.light_array_scroll));
		Host.waitFor(() -> UpgradeView.getInstance().getVisibility() == View.VISIBLE, 5000);
		assertEquals(5, AppSettings.getInstance().getLightSpectrum());
	}

	@Test
	public void rotationKeepsTheSpectrumOnTheVisibleSegmentAndTheTimeMachineOnTheYear()
	{
		View items = view(R.id.time_machine_items);
		int yearPosition = items.getScrollX();
		View strip = view(R.id.light_array_scroll);
		ViewGroup segments = (ViewGroup) view(R.id.light_array_line);
		// The line holds seven equal segments, so this is one segment's width in pixels.
		int segment = segments.getWidth() / 7;
		// From the launch, the strip's centre marker stands on the current segment.
		Host.waitFor(() -> strip.getScrollX() == 5 * segment, 5000);
		// The padding is half the view width minus half a segment, which centres the segment
		// scrolled to. With a 700 px view and a 1400 px line, segment = 200 and padding = 350 −
		// 100 = 250. Segment 5 at scroll 1000 then spans 250 to 450 on screen, centred on 350.
		assertEquals(LightSpectrumArrayView.getInstance().getWidth() / 2 - segments.getWidth() / 14, view(R.id.light_array_container).getPaddingLeft());

		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// setQualifiers makes resources resolve as landscape, while the Configuration passed to
		// configurationChange reports the turn to the activity.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(landscape);
		// The same instance means the activity took the change without being recreated, so the
		// views read before rotation are still the live ones.
		assertSame(activity, controller.get());
		Host.waitFor(() -> strip.getScrollX() == 5 * segment, 5000);
		// scrollX / segment gives the index under the marker, 5 here, and that child must read
		// light_array_visible.
		assertEquals(activity.getString(R.string.light_array_visible), ((TextView) segments.getChildAt(strip.getScrollX() / segment)).getText().toString());
		assertEquals(yearPosition, items.getScrollX());
	}

	@Test
	public void upgradeViewTurnsItsPagesAndItsButtonOpensTheFullEditionsStorePage()
	{
		showGlobe();
		view(R.id.jupiter_item).performClick();
		UpgradeView upgrade = UpgradeView.getInstance();
		ViewGroup dots = (ViewGroup) upgrade.findViewById(R.id.upgrade_view_dots);
		// The pager has eleven pages and one dot per page.
		assertEquals(11, ((ViewGroup) upgrade.findViewById(R.id.upgrade_view_container)).getChildCount());
		assertEquals(11, dots.getChildCount());
		// dp is converted to pixels: the active dot is 30 dp wide and an inactive one 9 dp.
		int active = Utilities.convertToPixels(30, activity);
		assertEquals(active, dots.getChildAt(0).getLayoutParams().width);
		// The pager turns pages by itself. Up to 8000 ms is allowed for the second dot to become
		// active.
		Host.waitFor(() -> dots.getChildAt(1).getLayoutParams().width == active, 8000);
		assertEquals(Utilities.convertToPixels(9, activity), dots.getChildAt(0).getLayoutParams().width);

		shadowOf(activity).clearNextStartedActivities();
		upgrade.findViewById(R.id.upgrade_view_button).performClick();
		// A chooser is expected whose EXTRA_INTENT is a VIEW intent for the full edition's store
		// page, and the upgrade view is hidden after the tap.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent store = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.fenvovo.nightskypro", store.getDataString());
		assertEquals(View.GONE, upgrade.getVisibility());
	}

	@Test
	public void bannerShowsItsHintOnlyWhenGivenAndHidesOnATapOrAfterTwoSeconds()
	{
		View banner = view(R.id.notification_container);
		showGlobe();
		// On the globe the banner carries a hint, and one tap on it hides the whole banner.
		assertEquals(View.VISIBLE, view(R.id.notification_hint).getVisibility());
		banner.performClick();
		assertEquals(View.GONE, banner.getVisibility());

		// The time is taken just before the back key that shows the banner, so the elapsed check
		// covers its whole display; the banner must stay up for at least 2000 ms.
		long shown = System.currentTimeMillis();
		backKey();
		assertEquals(View.VISIBLE, banner.getVisibility());
		// The sky banner raised by the back key has no hint, so the hint row is gone.
		assertEquals(View.GONE, view(R.id.notification_hint).getVisibility());
		Host.waitFor(() -> banner.getVisibility() == View.GONE, 5000);
		assertTrue(System.currentTimeMillis() - shown >= 2000);
	}
}
