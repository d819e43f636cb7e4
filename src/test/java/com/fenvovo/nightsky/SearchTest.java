/*
 * Exercises the info pack purchase gate, the search screen and the object info pages under
 * Robolectric, by clicking real views and reading results from shadows: started intents, the
 * latest dialog, sensor events and toasts. Each test calls start() to prepare Host and build the
 * main activity into the shared main field, and Host.finish runs after each test. Private fields
 * and methods of the app are reached by reflection where no public accessor exists. Some results
 * arrive later than the click that causes them, so those checks poll a condition through
 * Host.waitFor instead of asserting at once.
 */
package com.fenvovo.nightsky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest
{
	@After
	public void finish()
	{
		Host.finish();
	}

	/**
	 * Set by start(); any test that touches it must call start() first.
	 */
	private MainActivity main;

	/**
	 * Tries the purchase gate from two ways in: the search button and, in globe view, the Earth
	 * item. Both show the info pack offer while unpaid. Accepting the first offer only reaches the
	 * intent sender request, which nothing answers, so the pack stays unbought. After
	 * Host.buyInfoPack, the same search button starts SearchActivity.
	 */
	@Test
	public void unpaidEveryWayInOffersTheInfoPackAndTheBuyStaysUnpaidWhileABoughtPackOpensSearch() throws Exception
	{
		start();
		main.findViewById(R.id.search_button).performClick();
		// Kept so the later offer from the globe can be shown to be a new dialog and not this one
		// still being the latest.
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.purchase_info_pack_message), shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The buy page is asked for (its last step) and nothing answers it.
		Host.waitFor(() -> shadowOf(main).getLastIntentSenderRequest() != null, 5000);
		// The request the shadow captured must carry request code 1001.
		assertEquals(1001, shadowOf(main).getLastIntentSenderRequest().requestCode);
		assertFalse(AppSettings.getInstance().isInfoPackPurchased());
		// Empties the started-activity queue, so the assertNull below sees only what the Earth tap
		// starts.
		shadowOf(main).clearNextStartedActivities();

		main.findViewById(R.id.view_button).performClick();
		main.findViewById(R.id.globe_ui).findViewById(R.id.earth_item).performClick();
		assertEquals(main.getString(R.string.purchase_info_pack_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A different instance proves the Earth tap raised its own offer.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != offer);
		// Unpaid, the Earth tap starts no activity; it only shows the offer.
		assertNull(shadowOf(main).getNextStartedActivity());

		Host.buyInfoPack(main);
		main.findViewById(R.id.search_button).performClick();
		// getNextStartedActivity takes the intent the click queued; its component must name
		// SearchActivity.
		assertEquals(SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Buys the pack, opens SearchActivity from the intent main started, and checks its list. It
	 * starts at 15 rows, narrows by query text and by the category dialog, and a row tap lays an
	 * ObjectInfoViewWrapper over base_layout that its back button removes again.
	 */
	@Test
	public void searchListsTheLiteCataloguesAndFiltersByTextAndCategoryThenOpensTheTappedObject()
	{
		start();
		Host.buyInfoPack(main);
		main.findViewById(R.id.search_button).performClick();
		// Robolectric queues the started intent without launching it, so the activity is built
		// from that intent and setup() takes it through create, start and resume.
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list = search.findViewById(R.id.items_list);
		// Constellations, stars and planets; the lite edition leaves satellites and deep space out.
		assertEquals(15, list.getAdapter().getCount());
		((SearchView) search.findViewById(R.id.search_field)).setQuery("OR", false);
		// The match ignores case and may fall anywhere in the name: Orion matches at its start,
		// and Ursa Major matches through the "or" in Major.
		assertEquals(List.of("Orion", "Ursa Major"), Host.names(list));

		((SearchView) search.findViewById(R.id.search_field)).setQuery("", false);
		// The query was cleared first, so the category filter starts from all 15 rows.
		search.findViewById(R.id.menu_button).performClick();
		AlertDialog categories = ShadowAlertDialog.getLatestAlertDialog();
		// Laid out, the rows take the dialog's checked values.
		Host.waitFor(() -> categories.getListView().getChildCount() == 4, 5000);
		// Toggling the third category leaves 7 of the 15 rows.
		shadowOf(categories).clickOnItem(2);
		assertEquals(7, list.getAdapter().getCount());
		// Comets (the lite dialog's fourth entry) off and on again leaves satellites out.
		shadowOf(categories).clickOnItem(3);
		shadowOf(categories).clickOnItem(3);
		assertEquals(7, list.getAdapter().getCount());

		// performItemClick takes a position, so the row is found by name and the check does not
		// depend on list order.
		shadowOf(list).performItemClick(Host.names(list).indexOf("Ursa Major"));
		// On a normal-size screen the object page is added to base_layout as an
		// ObjectInfoViewWrapper; get(0) throws if none was added.
		ObjectInfoViewWrapper page = Utilities.findChildrenByClass((ViewGroup) search.findViewById(R.id.base_layout), ObjectInfoViewWrapper.class).get(0);
		assertEquals("Ursa Major", ((TextView) page.findViewById(R.id.page_title)).getText().toString());
		// Read from info_pack/ursa_major.xml
		assertTrue(((LinearLayout) page.findViewById(R.id.characteristics_list)).getChildCount() > 0);
		page.findViewById(R.id.back_button).performClick();
		// Back removes the wrapper and SearchActivity stays open under it.
		assertEquals(0, Utilities.findChildrenByClass((ViewGroup) search.findViewById(R.id.base_layout), ObjectInfoViewWrapper.class).size());
		assertFalse(search.isFinishing());
	}

	/**
	 * Adds a rotation vector sensor to the shadow SensorManager before main starts, then finishes
	 * the setup wizard. A tap at (100, 100) opens nothing until Sirius is located; after that the
	 * same tap opens SearchActivity on Sirius's page, whose images, characteristics, text blocks
	 * and read-more link are checked. A rotation event leaves the tap on Sirius while compass
	 * tracking is off, and moves the sky off it once the compass button turns tracking on.
	 */
	@Test
	public void aTapOnTheSkyOpensTheLocatedObjectsInfoUntilCompassTrackingTurnsTheSkyAway() throws Exception
	{
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Added to the shadow manager before start(), so the sensor is already listed when the
		// main screen starts.
		Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
		shadowOf(sensors).addSensor(rotation);
		start();
		main.findViewById(R.id.setup_wizard_start).performClick();
		// Nothing located yet: a tap picks nothing.
		Host.tap(100, 100);
		assertNull(shadowOf(main).getNextStartedActivity());

		Host.buyInfoPack(main);
		// showInSearch returns the SearchActivity showing the named object; its locate button
		// points the sky at it.
		Host.showInSearch(main, "Sirius").findViewById(R.id.locate_button).performClick();
		Host.tap(100, 100);
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// The tap started SearchActivity for the tapped object, so its page is the first wrapper
		// in base_layout.
		ObjectInfoViewWrapper page = Utilities.findChildrenByClass((ViewGroup) search.findViewById(R.id.base_layout), ObjectInfoViewWrapper.class).get(0);
		assertEquals("Sirius", ((TextView) page.findViewById(R.id.page_title)).getText().toString());
		assertTrue(((ImageView) page.findViewById(R.id.current_image)).getDrawable() != null);
		// Sirius has exactly one thumbnail in images_list.
		assertEquals(1, Utilities.findChildrenByClass((ViewGroup) page.findViewById(R.id.images_list), FixedAspectImageView.class).size());
		LinearLayout characteristics = page.findViewById(R.id.characteristics_list);
		// Three characteristic rows; the first holds the magnitude title and its value as text.
		assertEquals(3, characteristics.getChildCount());
		assertEquals("Magnitude", ((TextView) characteristics.getChildAt(0).findViewById(R.id.item_title)).getText().toString());
		assertEquals("-1.46", ((TextView) characteristics.getChildAt(0).findViewById(R.id.item_value)).getText().toString());
		assertEquals(2, ((LinearLayout) page.findViewById(R.id.info_text)).getChildCount());
		assertEquals("Read more", ((TextView) page.findViewById(R.id.get_more_text)).getText().toString());
		// The read-more row opens the object's web page as an ACTION_VIEW intent started from the
		// search activity.
		page.findViewById(R.id.get_more_holder).performClick();
		Intent browser = shadowOf(search).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://en.wikipedia.org/wiki/Sirius", browser.getDataString());

		// The device turning moves the sky only while compass tracking is on.
		SensorEvent turned = SensorEventBuilder.newBuilder().setSensor(rotation).setValues(new float[] {0.5f, 0, 0, 0.866f}).build();
		// Rotation vector values are a quaternion x, y, z, w: x 0.5 with w 0.866 is a turn of
		// about 60 degrees about the x axis, since cos 30° ≈ 0.866 and sin 30° = 0.5.
		shadowOf(sensors).sendSensorEventToListeners(turned);
		Host.tap(100, 100);
		// Tracking is off, so the event left the sky in place and the tap still finds Sirius,
		// passed on as the initial_object extra.
		assertEquals("Sirius", shadowOf(main).getNextStartedActivity().getStringExtra("initial_object"));
		// Opens the info menu, then turns compass tracking on.
		main.findViewById(R.id.info_button).performClick();
		main.findViewById(R.id.compass_button).performClick();
		shadowOf(sensors).sendSensorEventToListeners(turned);
		Host.tap(100, 100);
		// With tracking on, the same event turns the sky, so the tap at (100, 100) finds no object
		// and starts nothing.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	/**
	 * Locating depends on the kind of object. The Earth item on the globe opens Earth's info, and
	 * locating Sirius finishes search and leaves main in sky view, read from the private isSkyView
	 * flag. Locating Jupiter raises a dialog, and its negative button ends search with main out of
	 * sky view, the globe showing again and GlobeUIView's static currentPlanet() returning 5.
	 */
	@Test
	public void locateShowsSkyObjectsOnTheSkyAndPlanetsOnTheGlobe() throws Exception
	{
		start();
		Host.buyInfoPack(main);
		main.findViewById(R.id.view_button).performClick();
		GlobeUIView globe = main.findViewById(R.id.globe_ui);
		// The globe becomes visible only after the view switch, so the test waits for it before
		// clicking inside it.
		Host.waitFor(() -> globe.getVisibility() == View.VISIBLE, 5000);
		// The planet already shown on the globe opens its info.
		globe.findViewById(R.id.earth_item).performClick();
		assertEquals("Earth", shadowOf(main).getNextStartedActivity().getStringExtra("initial_object"));

		SearchActivity search = Host.showInSearch(main, "Sirius");
		search.findViewById(R.id.locate_button).performClick();
		assertTrue(search.isFinishing());
		assertTrue(skyView());

		search = Host.showInSearch(main, "Jupiter");
		search.findViewById(R.id.locate_button).performClick();
		// Locating a planet asks first; the negative choice is the one tested, and search finishes
		// only after that answer, hence the wait.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.waitFor(search::isFinishing, 5000);
		assertFalse(skyView());
		// currentPlanet is private and static, so it is made accessible and invoked with a null
		// receiver.
		Method currentPlanet = GlobeUIView.class.getDeclaredMethod("currentPlanet");
		currentPlanet.setAccessible(true);
		assertEquals(5, currentPlanet.invoke(null));
		Host.waitFor(() -> globe.getVisibility() == View.VISIBLE, 5000);
	}

	/**
	 * With the large qualifier the object page goes into content_holder beside the list as a bare
	 * ObjectInfoView, and no ObjectInfoViewWrapper is laid over base_layout.
	 */
	@Test
	@Config(qualifiers = "large")
	public void onALargeScreenTheTappedObjectShowsBesideTheList()
	{
		start();
		Host.buyInfoPack(main);
		SearchActivity search = Host.showInSearch(main, "Orion");
		ViewGroup pane = search.findViewById(R.id.content_holder);
		assertEquals(1, pane.getChildCount());
		assertTrue(pane.getChildAt(0) instanceof ObjectInfoView);
		// No wrapper: the large layout does not use the overlay the normal-size test relies on.
		assertEquals(0, Utilities.findChildrenByClass((ViewGroup) search.findViewById(R.id.base_layout), ObjectInfoViewWrapper.class).size());
	}

	/**
	 * Opens Jupiter's page and waits for the private commentsCount field to read the one existing
	 * comment, then works through the comments dialog. Each of three invalid forms raises its own
	 * message, leaves the posting indicator invisible and sends nothing. A valid form adds a
	 * second entry at the top, clears the text field and stores the user name. The backend count,
	 * read through commentsCount, confirms what was posted.
	 */
	@Test
	public void commentsShowTheCountAndListChecksTheFormAndPostsAComment() throws Exception
	{
		start();
		Host.buyInfoPack(main);
		SearchActivity search = Host.showInSearch(main, "Jupiter");
		// The first ObjectInfoView under base_layout is Jupiter's page, found inside the wrapper
		// search added.
		ObjectInfoView info = Utilities.findChildrenByClass((ViewGroup) search.findViewById(R.id.base_layout), ObjectInfoView.class).get(0);
		Field count = ObjectInfoView.class.getDeclaredField("commentsCount");
		count.setAccessible(true);
		// The count is filled in after the page opens, so it is polled by reflection until it
		// reads 1.
		Host.waitFor(() -> getInt(count, info) == 1, 5000);
		info.findViewById(R.id.comment_button).performClick();
		AlertDialog comments = ShadowAlertDialog.getLatestAlertDialog();
		// The title is comments_title formatted with the count, here 1.
		assertEquals(search.getString(R.string.comments_title, 1), shadowOf(comments).getTitle().toString());
		LinearLayout entries = comments.findViewById(R.id.comments_view_list_holder);
		Host.waitFor(() -> entries.getChildCount() == 1, 5000);
		assertEquals("Lena", ((TextView) entries.getChildAt(0).findViewById(R.id.comment_entry_user)).getText().toString());

		// Each row breaks one field in turn: an empty name, an email with nothing after the at
		// sign, then empty text. messages holds the error expected for the row with the same
		// index.
		String[][] forms = {{"", "ann@example.com", "Clear skies tonight"}, {"Ann", "ann@", "Clear skies tonight"}, {"Ann", "ann@example.com", ""}};
		int[] messages = {R.string.comments_missing_name, R.string.comments_missing_email, R.string.comments_missing_text};
		for (int i = 0; i < forms.length; i++)
		{
			fill(comments, forms[i]);
			comments.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertEquals(search.getString(messages[i]), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			// Still INVISIBLE after each rejected form: the check fails before posting begins.
			assertEquals(View.INVISIBLE, comments.findViewById(R.id.comments_posting_indicator).getVisibility());
		}
		// The backend still counts one comment, so none of the invalid forms was sent.
		assertEquals(1, commentsCount("jupiter"));

		fill(comments, new String[] {"Ann", "ann@example.com", "Clear skies tonight"});
		comments.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> entries.getChildCount() == 2, 5000);
		// The new comment is child 0, so entries are listed newest first.
		assertEquals("Clear skies tonight", ((TextView) entries.getChildAt(0).findViewById(R.id.comment_entry_text)).getText().toString());
		// A successful post clears the comment text but leaves the dialog open.
		assertEquals("", ((EditText) comments.findViewById(R.id.comments_comment_text)).getText().toString());
		// Posting also stores the name in AppSettings for later forms.
		assertEquals("Ann", AppSettings.getInstance().getUserName());
		assertEquals(2, commentsCount("jupiter"));
	}

	/**
	 * Host.prepare must run before the main activity is built; tests that need the pack call
	 * Host.buyInfoPack after this.
	 */
	private void start()
	{
		Host.prepare();
		main = Host.startMain().get();
	}

	/**
	 * Reads MainActivity's private isSkyView by reflection; it is false once a planet has been
	 * located on the globe.
	 */
	private boolean skyView() throws Exception
	{
		Field sky = MainActivity.class.getDeclaredField("isSkyView");
		sky.setAccessible(true);
		return sky.getBoolean(main);
	}

	/**
	 * values holds name, email and comment text in that order; all three are set on every call, so
	 * no field carries over from the previous form.
	 */
	private static void fill(AlertDialog dialog, String[] values)
	{
		((EditText) dialog.findViewById(R.id.comments_user_name)).setText(values[0]);
		((EditText) dialog.findViewById(R.id.comments_user_email)).setText(values[1]);
		((EditText) dialog.findViewById(R.id.comments_comment_text)).setText(values[2]);
	}

	/**
	 * Turns the checked IllegalAccessException into an AssertionError, so the read can sit inside
	 * a waitFor condition and a failure still fails the test.
	 */
	private static int getInt(Field field, Object owner)
	{
		try
		{
			return field.getInt(owner);
		}
		catch (IllegalAccessException e)
		{
			throw new AssertionError(e);
		}
	}

	/** The object's comment count as the backend answers it. */
	private static int commentsCount(String identifier)
	{
		// A one-element array lets the anonymous listener write the result. -1 means no answer
		// yet, and the wait ends once a count of 0 or more arrives.
		int[] count = {-1};
		InfoPackManager.getInstance().getItemCommentsCount(identifier, new InfoPackManager.InfoPackCommentsCountListener()
		{
			@Override
			public void onCommentsCountReceived(int value)
			{
				count[0] = value;
			}

			// A failed request leaves the count at -1, so the wait's condition is never met.
			@Override
			public void onCommentsCountRequestFailed()
			{
			}
		});
		Host.waitFor(() -> count[0] >= 0, 5000);
		return count[0];
	}
}
