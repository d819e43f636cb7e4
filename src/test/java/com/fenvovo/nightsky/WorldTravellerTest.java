/*
 * Exercises the world traveller panel: searching for a place by name, picking a point on the
 * globe, and returning to the device location through GPS and the home button. Each test opens the
 * panel with openTraveller, which launches MainActivity and taps info and then traveller;
 * Host.finish runs after each test. Results are read from WorldTravellerManager's custom location
 * and from the latitude and longitude that StargazingConditionsActivity returns through private
 * methods called by reflection. The hour the time machine shows in the expected zone is checked as
 * well.
 */
package com.fenvovo.nightsky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import backend.BackendServer;

/** World traveller from the traveller button: search, a point picked on the globe, GPS and home. */
@RunWith(RobolectricTestRunner.class)
public class WorldTravellerTest
{
	@After
	public void finish()
	{
		Host.finish();
	}

	/**
	 * Set by openTraveller. click and text read from it, so a test must open the panel before
	 * using them.
	 */
	private MainActivity activity;

	@Test
	public void searchMovesTheObserverToAListedPlaceWithItsTimezoneAndReportsAnUnknownOne() throws Exception
	{
		openTraveller();
		// A device zone with daylight saving whose raw offset differs from its saving
		TimeZone device = TimeZone.getDefault();
		// The default zone belongs to the whole JVM, so the previous one is restored in finally to
		// keep it from carrying into later tests.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try
		{
			click(R.id.traveller_search_button);
			assertEquals(View.VISIBLE, activity.findViewById(R.id.traveller_search_view).getVisibility());
			SearchView search = (SearchView) activity.findViewById(R.id.traveller_search_field);

			search.setQuery("tokyo", true);
			// The result is not immediate, so the custom location is polled for up to 10 s.
			Host.waitFor(() -> WorldTravellerManager.getInstance().getCustomLocation() != null, 10000);
			assertEngineAt(35.6762f, 139.6503f);
			// The clock follows Tokyo's +9 hours, not the New York default.
			assertClock(ZoneOffset.ofHours(9));
			// The typed query is replaced with the name that was found.
			assertEquals("Tokyo, Japan", search.getQuery().toString());
			assertEquals(View.VISIBLE, activity.findViewById(R.id.traveller_search_view).getVisibility());
			assertEquals(View.INVISIBLE, activity.findViewById(R.id.traveller_searching_view).getVisibility());
			assertEquals("Travelling in Tokyo, Japan", text(R.id.now_travelling_in));
			assertEquals(View.VISIBLE, activity.findViewById(R.id.world_traveller_popup).getVisibility());
			assertEquals("Now explore the sky in Tokyo", text(R.id.traveller_popup_text));
			click(R.id.traveller_hide_button);
			assertEquals(View.GONE, activity.findViewById(R.id.world_traveller_popup).getVisibility());

			// A blank query sends nothing
			search.setQuery("   ", true);
			// No dialog has appeared so far, neither from the Tokyo search nor from the blank
			// query.
			assertEquals(View.INVISIBLE, activity.findViewById(R.id.traveller_searching_view).getVisibility());
			assertNull(ShadowDialog.getLatestDialog());

			search.setQuery("Atlantis", true);
			Host.waitFor(() -> ShadowDialog.getLatestDialog() != null, 10000);
			assertEquals("No place called \"Atlantis\" was found.", message());
			// A failed search leaves the earlier place, its name and the engine position
			// unchanged.
			assertEquals("Tokyo", WorldTravellerManager.getInstance().getCustomLocation().getName());
			assertEngineAt(35.6762f, 139.6503f);
			assertEquals(View.VISIBLE, activity.findViewById(R.id.traveller_search_view).getVisibility());
			assertEquals(View.INVISIBLE, activity.findViewById(R.id.traveller_searching_view).getVisibility());
		}
		finally
		{
			TimeZone.setDefault(device);
		}
	}

	@Test
	public void aPointPickedOnTheGlobeGetsItsTimezoneOrTheNotFoundMessage() throws Exception
	{
		openTraveller();
		click(R.id.traveller_select_location_button);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.traveller_select_location).getVisibility());
		// picking() reads a private static method's result by reflection.
		assertTrue(picking());

		// The globe lies flat over the 320 by 470 view: a tap near Mumbai
		tapGlobe(226, 188);
		// Waiting for the 5.5 zone means waiting for the zone lookup, not just for the point.
		Host.waitFor(() -> WorldTravellerManager.getInstance().getCustomLocation().getTimezone() == 5.5f, 10000);
		assertEngineAt(18f, 74.25f);
		assertClock(ZoneOffset.ofHoursMinutes(5, 30));
		// 74.25 degrees reads as 74°15'0".
		assertEquals("Now explore the sky in 18°0'0\"N 74°15'0\"E", text(R.id.traveller_popup_text));

		// With the server stopped, the zone lookup for the next point fails.
		BackendServer.stop();
		// This tap gives (176 − 160) × 1.125 = 18 east and (235 − 329) × 180 / 470 = −36, that is,
		// 36 south.
		tapGlobe(176, 329);
		Host.waitFor(() -> ShadowDialog.getLatestDialog() != null, 10000);
		assertEquals("The time zone of this place could not be found.", message());
		assertEngineAt(-36f, 18f);
		// The point is kept without a zone and named by its coordinates.
		assertEquals("36°0'0\"S 18°0'0\"E", WorldTravellerManager.getInstance().getCustomLocation().getName());

		click(R.id.traveller_search_button);
		// Opening search ends picking.
		assertFalse(picking());
	}

	@Test
	public void gpsAndTheHomeButtonReturnToTheDeviceLocation() throws Exception
	{
		Location edinburgh = new Location(LocationManager.GPS_PROVIDER);
		edinburgh.setLatitude(55.9533);
		edinburgh.setLongitude(-3.1883);
		// The permission, an enabled provider and a last-known location make Edinburgh the device
		// location.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission.ACCESS_FINE_LOCATION);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, edinburgh);
		openTraveller();
		click(R.id.traveller_search_button);
		((SearchView) activity.findViewById(R.id.traveller_search_field)).setQuery("Paris", true);
		Host.waitFor(() -> WorldTravellerManager.getInstance().getCustomLocation() != null, 10000);
		click(R.id.traveller_gps_button);
		// GPS clears the custom place, and the engine and clock return to the device location and
		// the default zone.
		assertNull(WorldTravellerManager.getInstance().getCustomLocation());
		assertEngineAt(55.9533f, -3.1883f);
		assertClock(ZoneId.systemDefault());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.traveller_current_gps).getVisibility());

		click(R.id.traveller_search_button);
		((SearchView) activity.findViewById(R.id.traveller_search_field)).setQuery("Sydney", true);
		Host.waitFor(() -> WorldTravellerManager.getInstance().getCustomLocation() != null, 10000);
		// Back in the sky the banner shows where the observer is
		click(R.id.view_button);
		View now = activity.findViewById(R.id.world_traveller_now);
		Host.waitFor(() -> now.getVisibility() == View.VISIBLE, 3000);
		assertEquals(View.GONE, activity.findViewById(R.id.world_traveller_ui).getVisibility());
		assertEquals("Travelling in Sydney, New South Wales, Australia", text(R.id.now_travelling_in));
		// It folds to the button, whose tap unfolds it again: one timer folds it
		Host.waitFor(() -> activity.findViewById(R.id.now_traveller_button_holder).getVisibility() == View.VISIBLE, 5000);
		click(R.id.now_traveller_button);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.now_location_view).getVisibility());
		// Waits until Host.threads reports one for the name WorldTravellerNowView.expand() after
		// the tap has unfolded the view.
		Host.waitFor(() -> Host.threads("WorldTravellerNowView.expand()") == 1, 2000);
		// Home clears the custom place, just as GPS does.
		click(R.id.now_home_button);
		assertNull(WorldTravellerManager.getInstance().getCustomLocation());
		assertEngineAt(55.9533f, -3.1883f);
		assertClock(ZoneId.systemDefault());
		Host.waitFor(() -> now.getVisibility() == View.GONE, 3000);
		// Hidden, its button pulses no more, also once the timer would have folded it
		View button = activity.findViewById(R.id.now_traveller_button);
		float alpha = button.getAlpha();
		// This is 3500 ms after now, past the moment the fold would come; the button's alpha must
		// still be unchanged then.
		long folded = System.currentTimeMillis() + 3500;
		Host.waitFor(() -> System.currentTimeMillis() > folded, 5000);
		assertEquals(alpha, button.getAlpha(), 0f);

		// With no place set the traveller button selects GPS again
		click(R.id.traveller_button);
		Host.waitFor(() -> activity.findViewById(R.id.world_traveller_ui).getVisibility() == View.VISIBLE, 3000);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.traveller_current_gps).getVisibility());
		// The search view stays invisible because GPS is the selected mode.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.traveller_search_view).getVisibility());
	}

	private void openTraveller()
	{
		// Each call prepares the host and starts a new main launch.
		Host.prepare();
		activity = Host.startMain().get();
		click(R.id.info_button);
		click(R.id.traveller_button);
		// The panel is polled for up to 3 s, and GPS is the selected mode when it opens.
		Host.waitFor(() -> activity.findViewById(R.id.world_traveller_ui).getVisibility() == View.VISIBLE, 3000);
		assertEquals("World Traveller", text(R.id.notification_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.traveller_current_gps).getVisibility());
	}

	private void click(int id)
	{
		activity.findViewById(id).performClick();
	}

	private String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String message()
	{
		// The latest dialog is cast to AlertDialog so its message can be read.
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	/** A tap on the globe, its surface sized as the view (as the GL thread tells the engine). */
	private static void tapGlobe(float x, float y)
	{
		ApplicationGLSurface view = ApplicationGLSurface.getInstance();
		// The surface size is set on the GL queue before the tap, so the engine maps the tap
		// against the view's own width and height.
		view.queueEvent(() -> GLRenderer.getInstance().onSurfaceChanged(null, view.getWidth(), view.getHeight()));
		Host.tap(x, y);
	}

	private static boolean picking() throws Exception
	{
		// The method is private and static, so it is made accessible and then invoked with a null
		// target.
		Method call = WorldTravellerManager.class.getDeclaredMethod("internalIsPickingLocation");
		call.setAccessible(true);
		return (Boolean) call.invoke(null);
	}

	/** The observer's place as the engine hands it to the rest of the app. */
	private static void assertEngineAt(float latitude, float longitude) throws Exception
	{
		Method getLatitude = StargazingConditionsActivity.class.getDeclaredMethod("getLatitude");
		Method getLongitude = StargazingConditionsActivity.class.getDeclaredMethod("getLongitude");
		getLatitude.setAccessible(true);
		getLongitude.setAccessible(true);
		// Both values must match within 0.0001 degrees.
		assertEquals(latitude, (Float) getLatitude.invoke(null), 0.0001f);
		assertEquals(longitude, (Float) getLongitude.invoke(null), 0.0001f);
	}

	/** The time machine shows the hour now in the zone (the hour just before allows for its tick). */
	private void assertClock(ZoneId zone)
	{
		// Checks the hour two seconds ago and the hour now, so an hour boundary between the
		// display and the check still passes. For example, at 14:00:01 both "13h" and "14h" are
		// accepted. %02d pads the hour, giving "09h".
		String before = String.format("%02dh", ZonedDateTime.now(zone).minusSeconds(2).getHour());
		String shown = text(R.id.time_machine_hour);
		String after = String.format("%02dh", ZonedDateTime.now(zone).getHour());
		assertTrue(shown, shown.equals(before) || shown.equals(after));
	}
}
