/*
 * Checks the stargazing conditions screen and the home-screen widget against the JSON that the
 * local backend serves for the same place. A test launches MainActivity and reaches the conditions
 * screen through the info and clouds buttons. It waits for the content, then fetches the same
 * weather and sky data over HTTP to build the expected text. Graphs are checked by drawing them on
 * Robolectric's recording canvas and reading back the circles; the highlighted point is the one
 * with the largest radius. Each test calls Host.prepare itself, and Host.finish runs after each
 * one.
 */
package com.fenvovo.nightsky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowCanvas;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class StargazingConditionsTest
{
	@After
	public void finish()
	{
		// JUnit runs this after every test, including failed ones.
		Host.finish();
	}

	/** The engine stand-in's home location, as the request sends it. */
	private static final String HOME = "long=-0.0015&lat=51.4779";

	/** Info, then clouds, on the main screen; opens the screen that starts. */
	private static StargazingConditionsActivity openConditions(MainActivity main)
	{
		main.findViewById(R.id.info_button).performClick();
		main.findViewById(R.id.clouds_button).performClick();
		// Shadows only record the started intent, so Robolectric builds the screen from it and
		// takes it through setup.
		return Robolectric.buildActivity(StargazingConditionsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private static View loaded(StargazingConditionsActivity screen)
	{
		// The content is polled for up to 10 s. The decor view is returned so that later lookups
		// cover the whole window.
		Host.waitFor(() -> screen.findViewById(R.id.content_holder).getVisibility() == View.VISIBLE, 10000);
		return screen.getWindow().getDecorView();
	}

	private static String text(View parent, int id)
	{
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static JSONObject server(String query) throws Exception
	{
		// Queries api.php on the port BackendServer listens on. The whole body is read and decoded
		// as UTF-8 before it is parsed.
		return new JSONObject(new String(new URL("http://localhost:" + BackendServer.PORT + "/api.php?" + query).openStream().readAllBytes(), "UTF-8"));
	}

	/** The server's nights for the place, by date. */
	private static List<JSONObject> nights(JSONObject weather) throws Exception
	{
		List<String> dates = new ArrayList<String>();
		// The keys of the "weather" object are collected and sorted as strings, so the order of
		// the list does not depend on the reply's key order; index 0 is used as tonight.
		for (Iterator<String> keys = weather.getJSONObject("weather").keys(); keys.hasNext();)
		{
			dates.add(keys.next());
		}
		Collections.sort(dates);
		List<JSONObject> nights = new ArrayList<JSONObject>();
		for (String date : dates)
		{
			// Only each day's night object is kept.
			nights.add(weather.getJSONObject("weather").getJSONObject(date).getJSONObject("night"));
		}
		return nights;
	}

	private static String fahrenheit(double celsius)
	{
		// Rounds to whole degrees Celsius first, then converts and truncates. For example, 21.6
		// rounds to 22, and 1.8 × 22 + 32 = 71.6 gives "71°". For -18.4, the value rounds to -18,
		// giving -0.4, which the int cast turns into "0°".
		return (int) (1.8 * Math.round(celsius) + 32) + "\u00B0";
	}

	/** A graph drawn on Robolectric's recording canvas. */
	private static ShadowCanvas drawn(View graph)
	{
		// The bitmap matches the view's size; only the canvas's record of drawing calls is read.
		Canvas canvas = new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888));
		graph.draw(canvas);
		return shadowOf(canvas);
	}

	/** Returns which of a graph's five points is highlighted. */
	private static int highlightedPoint(View graph)
	{
		ShadowCanvas drawn = drawn(graph);
		// Exactly five circles are expected, one per point.
		assertEquals(5, drawn.getCirclePaintHistoryCount());
		int highlighted = 0;
		for (int i = 1; i < 5; i++)
		{
			// The strict > keeps the first of several equally large circles, so ties go to the
			// lowest index.
			highlighted = drawn.getDrawnCircle(i).radius > drawn.getDrawnCircle(highlighted).radius ? i : highlighted;
		}
		return highlighted;
	}

	/** The first of the five values that is lowest: the point a graph highlights. */
	private static int lowest(int[] values)
	{
		int lowest = 0;
		for (int i = 1; i < 5; i++)
		{
			// The strict < keeps the first minimum: for 40, 20, 60, 20, 80 the result is 1, not 3.
			lowest = values[i] < values[lowest] ? i : lowest;
		}
		return lowest;
	}

	@Test
	public void cloudsButtonShowsTheServersConditionsForTheEnginesLocationWithBothGraphs() throws Exception
	{
		Host.prepare();
		StargazingConditionsActivity screen = openConditions(Host.startMain().get());
		View content = loaded(screen);
		JSONObject weather = server("action=getWeather&" + HOME);
		JSONObject sky = server("action=getSkyInfo&" + HOME);
		List<JSONObject> nights = nights(weather);
		JSONObject tonight = nights.get(0);

		assertEquals("Greenwich,\nUnited Kingdom", text(content, R.id.location_name));
		assertEquals(tonight.getInt("cloudy") + "%", text(content, R.id.cloudiness));
		// The day temperature is rounded and followed by "°/", which comes before the night value.
		assertEquals(Math.round(tonight.getDouble("temperature_day")) + "\u00B0/", text(content, R.id.temperature_day));
		assertEquals(Math.round(tonight.getDouble("temperature")) + "\u00B0", text(content, R.id.temperature_night));
		assertEquals(Math.round(tonight.getDouble("wind")) + " m/s", text(content, R.id.wind));
		assertEquals(Math.round(tonight.getDouble("visibility")) + " km", text(content, R.id.visibility));
		assertEquals(tonight.getInt("humidity") + "%", text(content, R.id.humidity));
		assertEquals(sky.getString("sunrise"), text(content, R.id.sunrise));
		assertEquals(sky.getString("sunset"), text(content, R.id.sunset));
		// The screen shows 100 minus the server's moon value.
		assertEquals((100 - sky.getInt("moon")) + "%", text(content, R.id.moon));
		assertEquals(sky.getString("height"), text(content, R.id.sun_height));
		assertEquals(sky.getString("dayLength"), text(content, R.id.day_length));
		assertTrue(text(content, R.id.moon_phase).length() > 0);
		// The server's seven days: today above, the six later days in the list
		ViewGroup days = (ViewGroup) content.findViewById(R.id.forecast_holder);
		// Seven nights come from the server: index 0 fills the top and indices 1 to 6 fill six
		// rows, so row 5 matches nights.get(6).
		assertEquals(6, days.getChildCount());
		assertEquals(nights.get(6).getInt("cloudy") + "%", text(days.getChildAt(5), R.id.cloudiness));

		JSONArray hours = weather.getJSONArray("hourly");
		int[] hourly = new int[5];
		int[] daily = new int[5];
		// Only the first five readings of each series are compared, one per graph point.
		for (int i = 0; i < 5; i++)
		{
			hourly[i] = hours.getJSONObject(i).getInt("value");
			daily[i] = nights.get(i).getInt("cloudy");
		}
		// Each graph is expected to highlight its lowest value, taking the first one on ties.
		assertEquals(lowest(hourly), highlightedPoint(content.findViewById(R.id.hourly_graph)));
		assertEquals(lowest(daily), highlightedPoint(content.findViewById(R.id.daily_graph)));
	}

	@Test
	public void aFailedLoadShowsTheErrorAndClosingItClosesTheScreen()
	{
		Host.prepare();
		MainActivity main = Host.startMain().get();
		// The server is stopped after the main screen is up, so only the conditions screen's
		// requests meet it down.
		BackendServer.stop();
		StargazingConditionsActivity screen = openConditions(main);
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.conditions_read_failed), shadowOf(dialog).getMessage().toString());
		// The content stays invisible behind the error, and the negative button must close the
		// screen within 2 s.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.content_holder).getVisibility());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.waitFor(screen::isFinishing, 2000);
	}

	@Test
	public void aDayExpandsAndCollapsesOnATap()
	{
		Host.prepare();
		// The first forecast row, collapsed when the screen loads.
		View day = ((ViewGroup) loaded(openConditions(Host.startMain().get())).findViewById(R.id.forecast_holder)).getChildAt(0);
		ImageView arrow = (ImageView) day.findViewById(R.id.expand_view);
		assertEquals(View.GONE, day.findViewById(R.id.additional_data).getVisibility());
		day.performClick();
		assertEquals(View.VISIBLE, day.findViewById(R.id.additional_data).getVisibility());
		// Each tap swaps the arrow between the collapse and expand drawables.
		assertEquals(R.drawable.conditions_collapse, shadowOf(arrow.getDrawable()).getCreatedFromResId());
		day.performClick();
		assertEquals(View.GONE, day.findViewById(R.id.additional_data).getVisibility());
		assertEquals(R.drawable.conditions_expand, shadowOf(arrow.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void theImperialSettingShowsFahrenheitMilesAndMilesPerHour() throws Exception
	{
		Host.prepare();
		MainActivity main = Host.startMain().get();
		// The setting is made before the conditions screen is opened.
		AppSettings.getInstance().setUseImperialUnits(true);
		View content = loaded(openConditions(main));
		JSONObject tonight = nights(server("action=getWeather&" + HOME)).get(0);

		assertEquals(fahrenheit(tonight.getDouble("temperature_day")) + "/", text(content, R.id.temperature_day));
		assertEquals(fahrenheit(tonight.getDouble("temperature")), text(content, R.id.temperature_night));
		// Expected wind is the rounded m/s × 3.6 into km/h, then × 0.62137 into mph, rounded up.
		// For example, 5 m/s gives 18 km/h, then 11.18, shown as "12 mph".
		assertEquals((int) Math.ceil(Math.round(tonight.getDouble("wind")) * 3.6 * 0.62137) + " mph", text(content, R.id.wind));
		// Visibility is the rounded km × 0.62137, rounded up but left as a double. So 10 km gives
		// 6.2137 and the text "7.0 mi".
		assertEquals(Math.ceil(Math.round(tonight.getDouble("visibility")) * 0.62137) + " mi", text(content, R.id.visibility));
	}

	@Test
	public void aNightWithOneHourlyReadingGetsAGraphOfOnePoint()
	{
		Host.prepare();
		// The engine's own place is the device's: Mauna Kea, whose night has one hourly reading
		Application application = RuntimeEnvironment.getApplication();
		// The permission, an enabled GPS provider and a last-known location are all set, so the
		// device reports the summit.
		shadowOf(application).grantPermissions(permission.ACCESS_FINE_LOCATION);
		Location summit = new Location(LocationManager.GPS_PROVIDER);
		summit.setLatitude(19.8207);
		summit.setLongitude(-155.4681);
		LocationManager locations = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, summit);
		View content = loaded(openConditions(Host.startMain().get()));

		assertEquals("Mauna Kea,\nUnited States", text(content, R.id.location_name));
		// A single hourly reading gives one circle rather than five.
		assertEquals(1, drawn(content.findViewById(R.id.hourly_graph)).getCirclePaintHistoryCount());
	}

	@Test
	public void theLauncherUpdatesTheWidgetForTheLastKnownLocationInTheUnitsTheAppSaved() throws Exception
	{
		Host.prepare();
		Host.startMain();
		// Imperial units are chosen during the first launch, and the widget created later must
		// show them.
		AppSettings.getInstance().setUseImperialUnits(true);
		// The launcher updates the widget in a new process of the app.
		Host.prepare();
		Application application = RuntimeEnvironment.getApplication();
		// Both fine and coarse location are granted here.
		shadowOf(application).grantPermissions(permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION);
		Location paris = new Location(LocationManager.GPS_PROVIDER);
		paris.setLatitude(48.8566);
		paris.setLongitude(2.3522);
		LocationManager locations = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, paris);

		ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(application));
		// createWidget makes the widget with TodayWidget as its provider. Up to 10 s is allowed
		// for its form to appear.
		int id = launcher.createWidget(TodayWidget.class, R.layout.today_widget);
		Host.waitFor(() -> launcher.getViewFor(id).findViewById(R.id.widget_form).getVisibility() == View.VISIBLE, 10000);
		View widget = launcher.getViewFor(id);
		JSONObject tonight = nights(server("action=getWeather&long=2.3522&lat=48.8566")).get(0);

		// Once loaded, the indicator is invisible and the form shows Paris in Fahrenheit and mph.
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.loading_indicator).getVisibility());
		assertEquals("Paris,\nFrance", text(widget, R.id.location_name));
		assertEquals(tonight.getInt("cloudy") + "%", text(widget, R.id.cloudiness));
		assertEquals(fahrenheit(tonight.getDouble("temperature")), text(widget, R.id.temperature_night));
		assertTrue(text(widget, R.id.wind).endsWith(" mph"));
		Bitmap graph = ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.hourly_graph)).getDrawable()).getBitmap();
		// The graph bitmap is 320 by 150 dp, converted to pixels.
		assertEquals(Utilities.convertToPixels(320, application), graph.getWidth());
		assertEquals(Utilities.convertToPixels(150, application), graph.getHeight());

		// A new fix updates the widget, and the update's location listener goes with it.
		shadowOf(locations).simulateLocation(paris);
		// The test passes once no location listener is left registered after the simulated
		// location.
		Host.waitFor(() -> shadowOf(locations).getLocationUpdateListeners().isEmpty(), 5000);
	}
}
