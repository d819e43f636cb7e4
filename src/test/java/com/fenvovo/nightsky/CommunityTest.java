/*
 * Robolectric tests of the community feature, reached from the main screen. Without a subscription
 * the community button opens the plans screen; after a silver purchase it opens Community, whose
 * map, add-site form, site details and review form are then driven through clicks, dialog buttons
 * and GoogleMap calls. The helpers build on each other: plans() leads into subscribe(), and
 * shown() waits for its map. open() builds whichever activity the previous click started, and
 * reopen() checks that the server's changed list reaches the map after the cache file is
 * rewritten.
 */
package com.fenvovo.nightsky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileProvider;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CommunityTest
{
	/**
	 * JUnit runs this after every test, including one that failed, so each test's Host.prepare
	 * follows a Host.finish.
	 */
	@After
	public void finish()
	{
		Host.finish();
	}

	/**
	 * Started anew in start() before each test; the helpers click its buttons and read the intents
	 * it started.
	 */
	private MainActivity main;

	@Before
	public void start()
	{
		Host.prepare();
		main = Host.startMain().get();
		// Every test begins with the info button already clicked, so later clicks on
		// community_button start from that state.
		main.findViewById(R.id.info_button).performClick();
	}

	/**
	 * getNextStartedActivity also removes the intent it returns, so each click can be opened only
	 * once; if the click started nothing, the intent is null and the test fails on getComponent.
	 * setup() takes the new activity through creation to resumed, using the same intent.
	 */
	private static <T extends Activity> T open(Activity from, Class<T> type)
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * plan is the child index in subscriptions_items: the tests show index 0 asking for the
	 * diamond product and index 3 bought as silver.
	 */
	private static View buyButton(Activity subscriptions, int plan)
	{
		return ((ViewGroup) subscriptions.findViewById(R.id.subscriptions_items)).getChildAt(plan).findViewById(R.id.subscriptions_buy_button);
	}

	private SubscriptionsActivity plans()
	{
		main.findViewById(R.id.community_button).performClick();
		final SubscriptionsActivity plans = open(main, SubscriptionsActivity.class);
		// The plans list is only examined once it is visible.
		Host.waitFor(() -> plans.findViewById(R.id.subscriptions_items).getVisibility() == View.VISIBLE, 5000);
		return plans;
	}

	/**
	 * Buys the silver plan, paid by the test's call on the billing stand-in; then the community
	 * button opens Community.
	 */
	private CommunityActivity subscribe()
	{
		final SubscriptionsActivity plans = plans();
		// The silver product is marked as bought before the click, so the purchase completes; in
		// the first test nothing is marked and the buy stays unpaid.
		BillingStandIn.markBought(main.getString(R.string.subscriptions_silver_product));
		buyButton(plans, 3).performClick();
		// The second click on the community button comes only after SubscriptionsManager reports
		// the subscription active, so it goes to Community rather than to the plans.
		Host.waitFor(SubscriptionsManager.getInstance()::isActive, 5000);
		main.findViewById(R.id.community_button).performClick();
		return open(main, CommunityActivity.class);
	}

	/**
	 * The community button again (the subscription now active): the copy cached by the first visit
	 * shows at once; the server's list replaces it and is then written to the cache.
	 */
	private CommunityActivity reopen()
	{
		File cache = new File(ResourcesManager.getInstance().getBaseFolder() + "/community.json");
		// Taken before the click; for a file that does not yet exist, File.lastModified gives 0,
		// so the wait below ends on the first write as well.
		long written = cache.lastModified();
		main.findViewById(R.id.community_button).performClick();
		CommunityActivity community = open(main, CommunityActivity.class);
		Host.waitFor(() -> cache.lastModified() != written, 5000);
		// Lets work posted after the write run on the main looper before the caller looks for
		// markers.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return community;
	}

	private static CommunityActivity shown(CommunityActivity community)
	{
		// One of the server's sites, Galloway Forest Park, having its marker is taken as the sign
		// that the list has reached the map.
		Host.waitFor(() -> marker(map(community), "Galloway Forest Park") != null, 5000);
		return community;
	}

	private static GoogleMap map(CommunityActivity community)
	{
		return ((SupportMapFragment) community.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/**
	 * First marker with exactly this title, or null; the tests use null to show that a marker is
	 * gone.
	 */
	private static Marker marker(GoogleMap map, String title)
	{
		for (Marker marker : map.getMarkers())
		{
			if (title.equals(marker.getTitle()))
			{
				return marker;
			}
		}
		return null;
	}

	/**
	 * The most recently shown dialog from any activity, so after a press this is the dialog the
	 * press opened, if it opened one.
	 */
	private static AlertDialog dialog()
	{
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** A button of the dialog on top; the click reaches its listener through the main looper. */
	private static void press(int button)
	{
		dialog().getButton(button).performClick();
		// Frames wait for the clock (Host.prepare), so the looper runs on a little.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static String message()
	{
		// Validation errors are read this way straight after the click; unlike send(), nothing is
		// waited for.
		return shadowOf(dialog()).getMessage().toString();
	}

	/**
	 * Sets the text only; the form reads it when its button is clicked.
	 */
	private static void type(Activity activity, int id, String text)
	{
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Sends the form and waits for the answer's dialog (the progress dialog gone). */
	private static String send(Activity form, int button)
	{
		form.findViewById(button).performClick();
		// The dialog shown right after the click is taken as the progress dialog.
		final android.app.Dialog progress = ShadowAlertDialog.getLatestDialog();
		// Both halves are needed: a newer dialog must be on top and the progress dialog must be
		// closed, so message() then reads the answer.
		Host.waitFor(() -> ShadowAlertDialog.getLatestDialog() != progress && !progress.isShowing(), 5000);
		return message();
	}

	@Test
	public void unsubscribedTheCommunityButtonShowsThePlansAndABuyStaysUnpaid()
	{
		SubscriptionsActivity plans = plans();
		// Five plans are listed.
		assertEquals(5, ((ViewGroup) plans.findViewById(R.id.subscriptions_items)).getChildCount());
		buyButton(plans, 0).performClick();
		// The buy page opens and nothing answers it: the subscription stays inactive, no Community.
		Host.waitFor(() -> shadowOf(plans).peekNextStartedActivity() != null, 5000);
		Intent buy = shadowOf(plans).getNextStartedActivity();
		assertEquals(BillingStandIn.BUY_ACTION, buy.getAction());
		assertEquals(main.getString(R.string.subscriptions_diamond_product), buy.getStringExtra("productId"));
		// Half a second of main-looper time for any late purchase result, before checking that
		// nothing changed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse(SubscriptionsManager.getInstance().isActive());
		assertFalse(plans.isFinishing());
		assertNull(shadowOf(plans).getNextStartedActivity());
	}

	@Test
	public void aPaidPlanMakesTheButtonGoStraightToCommunity()
	{
		subscribe();
		assertTrue(SubscriptionsManager.getInstance().isActive());
		// Silver is three 30-day months.
		assertEquals(90L * 86400000L, SubscriptionsManager.getInstance().getExpirationDate() - System.currentTimeMillis(), 60000);
		// With the subscription active, every click goes straight to Community.
		main.findViewById(R.id.community_button).performClick();
		assertEquals(CommunityActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theMapShowsTheServersSitesTheOverlaysAndTheCurrentLocation()
	{
		CommunityActivity community = shown(subscribe());
		GoogleMap map = map(community);
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
		for (String site : new String[] {"Kielder Observatory", "Pic du Midi de Bigorre", "Cherry Springs State Park"})
		{
			assertNotNull(site, marker(map, site));
		}
		// Compared to four decimal places (tolerance 1e-4).
		Marker here = marker(map, main.getString(R.string.current_location));
		assertEquals(51.4779, here.getPosition().latitude, 1e-4);
		assertEquals(-0.0015, here.getPosition().longitude, 1e-4);
		// At zoom 2, tile (0, 0) of the 2001 overlay is stored; Europe's is not.
		assertNotSame(TileProvider.NO_TILE, map.getShownTiles().get(0));
		assertEquals(TileProvider.NO_TILE, map.getShownTiles().get(1));
		// community.json has content once the server's list has been written to the cache.
		Host.waitFor(() -> new File(ResourcesManager.getInstance().getBaseFolder() + "/community.json").length() > 0, 5000);

		community.findViewById(R.id.current_location).performClick();
		// Zoom 15 centred on the current location.
		assertEquals(15, map.getCameraPosition().zoom, 0);
		assertEquals(51.4779, map.getCameraPosition().target.latitude, 1e-4);

		// The add-pin menu's first choice opens the form at the current location.
		community.findViewById(R.id.add_new_pin).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		Intent form = shadowOf(community).getNextStartedActivity();
		assertEquals(CommunityAddSiteActivity.class.getName(), form.getComponent().getClassName());
		// The form receives the position as float extras.
		assertEquals(-0.0015, form.getFloatExtra("longitude", 0), 1e-4);
	}

	@Test
	public void aSitePinnedOnTheMapIsAddedFromTheFormAfterABadEmailIsRefused() throws Exception
	{
		CommunityActivity community = shown(subscribe());
		GoogleMap map = map(community);
		community.findViewById(R.id.add_new_pin).performClick();
		// Two neutral presses lead to pin placing, in which the done button shows.
		press(AlertDialog.BUTTON_NEUTRAL);
		press(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(View.VISIBLE, community.findViewById(R.id.community_done_button).getVisibility());
		// A long click drops the new-location marker at 10, 20 and the drag moves it to 46.5,
		// 7.25; the reopened map later shows the site at the dragged position.
		map.longClick(new LatLng(10, 20));
		map.dragMarker(marker(map, main.getString(R.string.community_new_location_title)), new LatLng(46.5, 7.25));
		community.findViewById(R.id.community_done_button).performClick();
		// After confirming, the temporary marker is removed and the add-pin button returns.
		press(AlertDialog.BUTTON_POSITIVE);
		assertNull(marker(map, main.getString(R.string.community_new_location_title)));
		assertEquals(View.VISIBLE, community.findViewById(R.id.add_new_pin).getVisibility());

		CommunityAddSiteActivity form = open(community, CommunityAddSiteActivity.class);
		type(form, R.id.new_site_name, "Alpine Meadow");
		type(form, R.id.new_site_fee, "Free & open");
		// Both the one-letter name and the email without "@" are wrong, yet the name's error is
		// the one shown, so the name is checked first.
		type(form, R.id.new_site_user_name, "A");
		type(form, R.id.new_site_user_email, "ann.example.org");
		form.findViewById(R.id.add_pin_done_button).performClick();
		assertEquals(main.getString(R.string.community_missing_user_name), message());
		type(form, R.id.new_site_user_name, "Ann");
		form.findViewById(R.id.add_pin_done_button).performClick();
		assertEquals(main.getString(R.string.community_missing_user_email), message());

		type(form, R.id.new_site_user_email, "ann@example.org");
		assertEquals(main.getString(R.string.community_add_site_success), send(form, R.id.add_pin_done_button));
		// Closing the answer's dialog finishes the form.
		press(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(form.isFinishing());

		CommunityActivity again = reopen();
		Marker added = marker(map(again), "Alpine Meadow");
		assertEquals(46.5, added.getPosition().latitude, 1e-4);
		assertEquals(7.25, added.getPosition().longitude, 1e-4);
		map(again).clickInfoWindow(added);
		// The site's JSON reaches the details screen in the "data" extra, its fee kept as typed,
		// "&" included.
		assertEquals("Free & open", new JSONObject(shadowOf(again).getNextStartedActivity().getStringExtra("data")).getString("fee"));
	}

	@Test
	public void aSitesDetailsGiveDirectionsAndItsEditIsSentWithItsId() throws Exception
	{
		CommunityActivity community = shown(subscribe());
		map(community).clickInfoWindow(marker(map(community), "Dunkery Beacon, Exmoor"));
		CommunitySiteDetailsActivity details = open(community, CommunitySiteDetailsActivity.class);
		ViewGroup rows = (ViewGroup) details.findViewById(R.id.community_site_details_holder);
		assertEquals("Dunkery Beacon, Exmoor", ((TextView) rows.getChildAt(0).findViewById(R.id.first_item_value)).getText().toString());
		// The site's 51.161999, -3.587 in degrees, minutes and seconds, with minutes and seconds
		// truncated: 0.161999 * 60 = 9.72, giving 9', then 0.72 * 60 = 43.2, giving 43"; 0.587 *
		// 60 = 35.22, giving 35', then 0.22 * 60 = 13.2, giving 13".
		assertEquals("51\u00b09'43\"N 3\u00b035'13\"W", ((TextView) rows.getChildAt(0).findViewById(R.id.second_item_value)).getText().toString());

		details.findViewById(R.id.community_site_directions).performClick();
		Intent directions = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		// saddr is the current location and daddr the site's, each with six decimals.
		assertEquals("http://maps.google.com/maps?saddr=51.477901,-0.001500&daddr=51.161999,-3.587000", directions.getDataString());

		details.findViewById(R.id.community_site_edit).performClick();
		CommunityAddSiteActivity form = open(details, CommunityAddSiteActivity.class);
		// Edit opens the same form with the edit title, already filled from the site.
		assertEquals(main.getString(R.string.community_edit_site_title), ((TextView) form.findViewById(R.id.title_label)).getText().toString());
		assertEquals("Dunkery Beacon, Exmoor", ((EditText) form.findViewById(R.id.new_site_name)).getText().toString());
		type(form, R.id.new_site_owner, "Edited owner");
		type(form, R.id.new_site_user_name, "Bob");
		type(form, R.id.new_site_user_email, "bob@example.org");
		assertEquals(main.getString(R.string.community_add_site_success), send(form, R.id.add_pin_done_button));

		CommunityActivity again = reopen();
		map(again).clickInfoWindow(marker(map(again), "Dunkery Beacon, Exmoor"));
		JSONObject site = new JSONObject(shadowOf(again).getNextStartedActivity().getStringExtra("data"));
		// The edited owner shows on the site with id 3, so the edit went out under the site's id.
		assertEquals(3, site.getInt("id"));
		assertEquals("Edited owner", site.getString("owner"));
	}

	@Test
	public void aReviewNeedsAValidEmailAndTwentyCharactersAndIsSent() throws Exception
	{
		CommunityActivity community = shown(subscribe());
		map(community).clickInfoWindow(marker(map(community), "Kielder Observatory"));
		CommunitySiteDetailsActivity details = open(community, CommunitySiteDetailsActivity.class);
		details.findViewById(R.id.community_site_review).performClick();
		CommunityReviewActivity review = open(details, CommunityReviewActivity.class);
		assertEquals("Kielder Observatory", ((TextView) review.findViewById(R.id.review_site_name)).getText().toString());

		type(review, R.id.review_user_name, "Cleo");
		type(review, R.id.review_user_email, "cleo@");
		// "Dark and clear." is 15 characters, fewer than the twenty the test name asks for; the
		// longer text below passes.
		type(review, R.id.review_text, "Dark and clear.");
		review.findViewById(R.id.review_send_button).performClick();
		assertEquals(main.getString(R.string.community_missing_user_email), message());
		type(review, R.id.review_user_email, "cleo@example.org");
		review.findViewById(R.id.review_send_button).performClick();
		assertEquals(main.getString(R.string.community_missing_review), message());

		type(review, R.id.review_text, "Dark and clear, with a warm welcome at the observatory.");
		assertEquals(main.getString(R.string.community_add_review_success), send(review, R.id.review_send_button));

		CommunityActivity again = reopen();
		map(again).clickInfoWindow(marker(map(again), "Kielder Observatory"));
		// The review count read after reopening is 1.
		assertEquals(1, new JSONObject(shadowOf(again).getNextStartedActivity().getStringExtra("data")).getInt("reviews"));
	}
}
