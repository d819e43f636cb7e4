/*
 * Tests the settings screen as a user reaches it. openSettings starts main, opens the info menu
 * and then options, and builds SettingsActivity from the intent main started, keeping both
 * activities in fields. open() taps a menu item by its tag and returns the page the screen adds
 * last to base_layout. Saved state is read back from JSON files in ResourcesManager's base folder
 * after Host.settingsSaved, and the subscription tests write or clear the subs shared preferences
 * directly. Host.finish runs after each test.
 */
package com.fenvovo.nightsky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupDataOutput;
import android.content.Context;
import android.graphics.Rect;
import android.os.ParcelFileDescriptor;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.vending.billing.BillingStandIn;
import com.fenvovo.nightsky.settings.SettingsSliderItemView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupDataOutput;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	/**
	 * Runs even when a test fails, so each test begins from Host.prepare and not from what the
	 * previous one left behind.
	 */
	@After
	public void finish()
	{
		Host.finish();
	}

	/**
	 * A day in milliseconds, kept as a long: 40 * DAY is 3,456,000,000, past int's largest value
	 * of 2,147,483,647.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	private MainActivity main;
	/**
	 * Set by openSettings; open() and the tests read it, so openSettings must run first.
	 */
	private SettingsActivity settings;

	/** Main screen, info menu, options: the settings screen as a user opens it. */
	private void openSettings()
	{
		main = Host.startMain().get();
		main.findViewById(R.id.info_button).performClick();
		main.findViewById(R.id.options_button).performClick();
		settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** Taps a menu item; returns the page wrapper the screen lays over the menu. */
	private View open(int item)
	{
		// Menu rows carry their item number as a tag, the same int the SettingsMenuView constants
		// hold.
		settings.findViewById(R.id.menu_items).findViewWithTag(item).performClick();
		ViewGroup base = settings.findViewById(R.id.base_layout);
		// The newest page is taken to be the last child, so this works only if the click adds the
		// page before returning.
		return base.getChildAt(base.getChildCount() - 1);
	}

	private static CompoundButton switcher(View page, int id)
	{
		// Every settings row has its own item_switcher, so the row id is found first and the
		// switch inside that row.
		return page.findViewById(id).findViewById(R.id.item_switcher);
	}

	/**
	 * Host.settingsSaved runs before the read, and the file name is resolved against
	 * ResourcesManager's base folder.
	 */
	private static String saved(String file) throws Exception
	{
		Host.settingsSaved();
		return new String(Files.readAllBytes(new File(ResourcesManager.getInstance().getBaseFolder(), file).toPath()));
	}

	/**
	 * Opens each menu item except the tutorial and one other. Each page is titled like its menu
	 * row, and its back button detaches it. The tracks row is GONE in the menu. The website page
	 * loads the website URL string with its loading indicator visible until the WebViewClient
	 * reports the page finished.
	 */
	@Test
	public void optionsButtonOpensTheMenuEachItemItsPageAndAWebPageItsAddress()
	{
		Host.prepare();
		openSettings();
		View menu = settings.findViewById(R.id.menu_items);
		assertEquals(View.GONE, menu.findViewWithTag(SettingsMenuView.TRACKS_ITEM).getVisibility());
		// The tutorial (11) plays its video: a test of its own.
		for (int item : new int[] {0, 1, 2, 3, 5, 6, 7, 8, 9, 10, 12})
		{
			View page = open(item);
			assertEquals(((TextView) menu.findViewWithTag(item).findViewById(R.id.item_title)).getText().toString(),
					((TextView) page.findViewById(R.id.page_title)).getText().toString());
			page.findViewById(R.id.back_button).performClick();
			// A null parent shows back removed the page from the view tree instead of hiding it.
			assertNull(page.getParent());
		}

		// A web page: its address loads behind the loading indicator.
		View page = open(SettingsMenuView.WEBSITE_ITEM);
		WebView web = page.findViewById(R.id.web_view);
		assertEquals(settings.getString(R.string.fenvovo_website_url), shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, page.findViewById(R.id.loading_indicator).getVisibility());
		// The client is called directly, as the WebView would call it when the load ends; the
		// indicator then goes GONE.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		assertEquals(View.GONE, page.findViewById(R.id.loading_indicator).getVisibility());
	}

	/**
	 * Checks the main page. Three rows are hidden. The red vision switch, AppSettings and the
	 * color filters on main's search and options buttons stay in step, and the sound effects
	 * switch stops the music, saves soundsEnabled as false, then starts it again.
	 */
	@Test
	public void mainSwitchesTintTheButtonsAndStartTheMusic() throws Exception
	{
		Host.prepare();
		openSettings();
		View page = open(SettingsMenuView.MAIN_ITEM);
		// The lite edition hides these.
		for (int id : new int[] {R.id.satellites, R.id.rocket_bodies, R.id.augmented_reality})
		{
			assertEquals(View.GONE, page.findViewById(id).getVisibility());
		}
		// The engine stand-in keeps red vision for the whole run: two taps end as begun.
		for (int i = 0; i < 2; i++)
		{
			switcher(page, R.id.red_vision).performClick();
			boolean red = AppSettings.getInstance().isRedVisionEnabled();
			// Whatever state red vision ends in, the switch, the setting and the tint must agree;
			// a color filter on a background means the button is tinted.
			assertEquals(switcher(page, R.id.red_vision).isChecked(), red);
			assertEquals(red, main.findViewById(R.id.search_button).getBackground().getColorFilter() != null);
			assertEquals(red, main.findViewById(R.id.options_button).getBackground().getColorFilter() != null);
		}
		// The music started with the main screen.
		Host.waitFor(() -> playing() != null, 5000);
		switcher(page, R.id.sound_effects).performClick();
		assertNull(playing());
		// The saved settings.json shows the switch persisted, not just the player stopped.
		assertFalse(new JSONObject(saved("settings.json")).getBoolean("soundsEnabled"));
		switcher(page, R.id.sound_effects).performClick();
		Host.waitFor(() -> playing() != null, 5000);
	}

	/**
	 * Gives every track a ten-minute length so the music keeps playing. It then opens the
	 * tutorial, waits for its VideoView to show the address from the player config, and checks the
	 * music pauses while the video plays and resumes when the video is paused. A second tutorial
	 * page closed at once must leave no thread named after SettingsTutorialView.updateVideo()
	 * running.
	 */
	@Test
	public void tutorialPlaysTheConfigsMiddleFileWithTheMusicPausedUntilTheUserStopsIt()
	{
		Host.prepare();
		// Tracks that outlast the test: the music stops only when paused.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		openSettings();
		Host.waitFor(() -> playing() != null, 5000);
		View page = open(SettingsMenuView.TUTORIAL_ITEM);
		VideoView video = page.findViewById(R.id.video_view);
		Host.waitFor(() -> video.getVisibility() == View.VISIBLE, 5000);
		// The player config lists four files; the second is the middle one VimeoLoader takes.
		assertEquals("https://video.example.com/108376727/540p.mp4", shadowOf(video).getVideoURIString());
		// The music pauses once the video is playing.
		Host.waitFor(() -> playing() == null, 5000);
		// Paused from its controls
		video.pause();
		// Pausing the video hands playback back to the music.
		Host.waitFor(() -> playing() != null, 5000);
		page.findViewById(R.id.back_button).performClick();

		// Left before its video's address arrives, the page starts no timer on the music.
		View left = open(SettingsMenuView.TUTORIAL_ITEM);
		left.findViewById(R.id.back_button).performClick();
		Host.waitFor(() -> left.findViewById(R.id.video_view).getVisibility() == View.VISIBLE, 5000);
		// Host.threads must fall to zero for that thread name within the wait.
		Host.waitFor(() -> Host.threads("SettingsTutorialView.updateVideo()") == 0, 2000);
	}

	/**
	 * Returns the first track SoundManager reports as playing, or null when none is; the music
	 * checks wait on it changing.
	 */
	private static SoundManager.Track playing()
	{
		for (SoundManager.Track track : SoundManager.getInstance().getTracksList())
		{
			if (track.isPlaying())
			{
				return track;
			}
		}
		return null;
	}

	/**
	 * Sets both sliders and two switches on the effects page and checks each switch hides its
	 * slider. It reads the values back from settings.json, then reopens the page to see the
	 * sliders restored.
	 */
	@Test
	public void effectsSlidersSetTheFadeTimeAndTransparencyAndHideWithTheirSwitches() throws Exception
	{
		Host.prepare();
		openSettings();
		View page = open(SettingsMenuView.EFFECTS_ITEM);
		// Fade time in tenths of a second from 0.5 s; transparency in hundredths.
		((SeekBar) page.findViewById(R.id.fade_speed_slider).findViewById(R.id.seek_bar)).setProgress(20);
		// Seek bar progress 20 gives 0.5 + 20 × 0.1 = 2.5 seconds.
		assertEquals("2.5 seconds to fade", ((TextView) page.findViewById(R.id.seconds_to_fade)).getText().toString());
		((SeekBar) page.findViewById(R.id.transparency_slider).findViewById(R.id.seek_bar)).setProgress(58);
		switcher(page, R.id.show_names).setChecked(true);
		// Turning names on permanently hides the fade slider; turning overlays off below hides the
		// transparency slider.
		assertEquals(View.GONE, page.findViewById(R.id.fade_speed_slider).getVisibility());
		switcher(page, R.id.show_overlays).setChecked(false);
		assertEquals(View.GONE, page.findViewById(R.id.transparency_slider).getVisibility());

		JSONObject saved = new JSONObject(saved("settings.json"));
		// A delta of 0 demands exactly 2.5.
		assertEquals(2.5, saved.getDouble("objectsFadeTime"), 0);
		// Progress 58 saves as 0.58; a small delta allows for double rounding.
		assertEquals(0.58, saved.getDouble("constellationsTransparency"), 1e-9);
		assertTrue(saved.getBoolean("permanentlyShowNames"));
		assertFalse(saved.getBoolean("showConstellationsOverlays"));

		// Opened again, the sliders stand where they were left.
		page.findViewById(R.id.back_button).performClick();
		page = open(SettingsMenuView.EFFECTS_ITEM);
		// The item view reports 25, the fade time in tenths matching the saved 2.5 s, while its
		// seek bar was set to 20.
		assertEquals(25, ((SettingsSliderItemView) page.findViewById(R.id.fade_speed_slider)).getProgress());
		assertEquals(58, ((SettingsSliderItemView) page.findViewById(R.id.transparency_slider)).getProgress());
	}

	/**
	 * Backdates the subs expire preference 40 days, opens the subscriptions page and waits for
	 * five plans priced at BillingStandIn.PRICE. A first tap on the last plan's buy button only
	 * reaches the intent sender request and leaves the subscription inactive. After
	 * BillingStandIn.markBought for the bronze product, a second tap shows Bronze as the current
	 * plan with 29 days left.
	 */
	@Test
	public void subscriptionsShowPricesAndABuyStaysUnpaidUntilTheStoreLetsItThroughAfterALapse()
	{
		Host.prepare();
		// expire is an epoch time in milliseconds; one 40 days in the past is an earlier
		// subscription that has already lapsed.
		RuntimeEnvironment.getApplication().getSharedPreferences("subs", Context.MODE_PRIVATE).edit()
				.putLong("expire", System.currentTimeMillis() - 40 * DAY).commit();
		openSettings();
		View page = open(SettingsMenuView.SUBSCRIPTIONS_ITEM);
		// Hidden from the start, since the lapsed subscription is not active.
		assertEquals(View.GONE, page.findViewById(R.id.subscriptions_current_plan).getVisibility());
		Host.waitFor(() -> page.findViewById(R.id.subscriptions_loading).getVisibility() == View.INVISIBLE, 5000);
		ViewGroup items = page.findViewById(R.id.subscriptions_items);
		for (int i = 0; i < 5; i++)
		{
			assertEquals("Buy now for " + BillingStandIn.PRICE, ((TextView) items.getChildAt(i).findViewById(R.id.subscriptions_buy_button)).getText().toString());
		}

		// Bronze (a month), the last plan: the store's buy page opens and never pays.
		View buy = items.getChildAt(4).findViewById(R.id.subscriptions_buy_button);
		buy.performClick();
		Host.waitFor(() -> shadowOf(settings).getLastIntentSenderRequest() != null, 5000);
		assertFalse(SubscriptionsManager.getInstance().isActive());

		// Paid, 40 days after the last month lapsed: the new month counts from now.
		BillingStandIn.markBought(settings.getString(R.string.subscriptions_bronze_product));
		buy.performClick();
		Host.waitFor(() -> page.findViewById(R.id.subscriptions_current_plan).getVisibility() == View.VISIBLE, 5000);
		assertEquals("Bronze", ((TextView) page.findViewById(R.id.current_member_type)).getText().toString());
		// Counted from the old expire date, a month ending 40 days ago would leave no time; 29
		// days shows the new month starts from the purchase.
		assertEquals("29 days left", ((TextView) page.findViewById(R.id.current_member_left_days)).getText().toString());
	}

	/**
	 * Opens the tracks page, which the menu hides, and drags the first row's reorder handle onto
	 * the third row. It checks Space Walk now sits in position 2, disables the new first track,
	 * and rebuilds the order from tracks.json.
	 */
	@Test
	public void tracksReorderByDragAndEnableAreSaved() throws Exception
	{
		Host.prepare();
		openSettings();
		// The menu hides the tracks item; its row still opens the page.
		ListView list = open(SettingsMenuView.TRACKS_ITEM).findViewById(R.id.tracks_list);
		// Rows fill in after the page opens; at least three are needed for the drag.
		Host.waitFor(() -> list.getChildCount() > 2, 5000);

		// Drag the first row by its handle onto the third.
		View handle = list.getChildAt(0).findViewById(R.id.track_reorder);
		Rect from = new Rect();
		handle.getDrawingRect(from);
		// Moves the handle's rect into the list's coordinates, since the touch events are sent to
		// the list.
		list.offsetDescendantRectToMyCoords(handle, from);
		// One pixel below the third row's top puts the drop inside that row, not on its edge.
		int toY = list.getChildAt(2).getTop() + 1;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from.centerX(), from.centerY(), 0));
		// Only a down at the handle's center and an up over the third row, same x and 100 ms
		// apart.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, from.centerX(), toY, 0));
		assertEquals("Space Walk", ((TextView) row(list, 2).findViewById(R.id.track_name)).getText().toString());
		// Then disable the new first track.
		row(list, 0).findViewById(R.id.track_check_button).performClick();

		JSONArray saved = new JSONArray(saved("tracks.json"));
		String[] order = new String[saved.length()];
		for (int i = 0; i < saved.length(); i++)
		{
			JSONObject track = saved.getJSONObject(i);
			// Each saved entry carries its own order index, so names are placed by that index and
			// not by file order; disabled tracks get an (off) suffix.
			order[track.getInt("order")] = track.getString("name") + (track.getBoolean("enabled") ? "" : " (off)");
		}
		// Only the first four positions are compared.
		assertEquals("[Orbiting the Station (off), Tiny Orbital Suite, Space Walk, Inner Space]", Arrays.asList(order).subList(0, 4).toString());
	}

	private static View row(ListView list, int position)
	{
		// Asks the adapter for a fresh view at the position, with no view to reuse, so the row
		// reflects the adapter's current order whatever the list has laid out.
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Extends the subscription by 30 days and backs it up through SubscriptionsBackupManager into
	 * a shadow BackupDataOutput. It clears the subs preferences so the subscription is no longer
	 * active, replays the written entities through onRestore, and expects the same expiration date
	 * once the agent reloads preferences.
	 */
	@Test
	public void backupAgentRestoresTheSubscriptionItBackedUp() throws Exception
	{
		Host.prepare();
		Context context = RuntimeEnvironment.getApplication();
		// The context form of getInstance is called first; the later calls use the no-argument
		// form.
		SubscriptionsManager.getInstance(context).extend(30 * DAY);
		long expiry = SubscriptionsManager.getInstance().getExpirationDate();

		SubscriptionsBackupManager agent = BackupAgentController.of(new SubscriptionsBackupManager()).create().get();
		// Opened read-write and created if missing; the same descriptor serves as new state for
		// the backup and as state for the restore.
		ParcelFileDescriptor state = ParcelFileDescriptor.open(new File(context.getCacheDir(), "backup_state"),
				ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
		BackupDataOutput data = BackupDataOutputFactory.newInstance();
		// A null old state makes this a first backup.
		agent.onBackup(null, data, state);

		// A new device: nothing stored; then the restore, as Android runs it.
		context.getSharedPreferences("subs", Context.MODE_PRIVATE).edit().clear().commit();
		assertFalse(SubscriptionsManager.getInstance().isActive());
		BackupDataInputBuilder restore = BackupDataInputBuilder.newBuilder();
		// The shadow output keeps every entity the agent wrote; they are fed unchanged into the
		// restore input.
		for (BackupDataEntity entity : ((ShadowBackupDataOutput) Shadow.extract(data)).getEntities())
		{
			restore.addEntity(entity);
		}
		agent.onRestore(restore.build(), 1, state);
		// The expiration is read only after reloadSharedPreferences, so it comes from the restored
		// preferences.
		agent.reloadSharedPreferences();
		assertEquals(expiry, SubscriptionsManager.getInstance().getExpirationDate());
	}
}
