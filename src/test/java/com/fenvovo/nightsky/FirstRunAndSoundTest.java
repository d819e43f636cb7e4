package com.fenvovo.nightsky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The first start with its setup wizard, the music playlist and when it pauses, and the sounds of
 * taps.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunAndSoundTest
{
	@After
	public void finish()
	{
		Host.finish();
	}

	@Test
	public void firstStartShowsTheWizardAndItsStartButtonClosesItForGood()
	{
		Host.prepare();
		// Tracks that outlast the test: the music stops only when paused.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		// The provider above gives every track 600000 ms (ten minutes) and no preparation delay.
		ActivityController<MainActivity> controller = Host.launchMain();
		MainActivity activity = controller.get();
		// The loading logo grows frame by frame: its top edge is clear at first, filled at the end
		ImageView logo = activity.findViewById(R.id.loading_logo);
		Set<Integer> edges = new HashSet<Integer>();
		Host.waitFor(() ->
		{
			// Sampled at every step until the loading screen hides; (128, 4) lies near the logo's
			// top edge.
			edges.add(((BitmapDrawable) logo.getDrawable()).getBitmap().getPixel(128, 4));
			return Host.loadingHidden(activity);
		}, 20000);
		assertTrue(edges.contains(Color.TRANSPARENT));
		// In the last frame the pixel holds this opaque colour.
		assertEquals(Color.rgb(26, 35, 126), ((BitmapDrawable) logo.getDrawable()).getBitmap().getPixel(128, 4));
		SetupWizardView wizard = wizards(activity).get(0);
		assertEquals(View.VISIBLE, wizard.getVisibility());
		// The sky surface stays hidden while the wizard shows.
		assertEquals(View.GONE, ApplicationGLSurface.getInstance().getVisibility());
		// The lite edition's six pages, a dot each
		ViewGroup dots = (ViewGroup) wizard.findViewById(R.id.setup_wizard_page1_dot).getParent();
		int shown = 0;
		for (int i = 0; i < dots.getChildCount(); i++)
		{
			shown += dots.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		assertEquals(6, shown);

		// The welcome fade ends and the tutorial's player config arrives: its play button starts
		// the video, and the music pauses while it plays.
		SoundManager.Track[] tracks = SoundManager.getInstance().getTracksList();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		View play = wizard.findViewById(R.id.setup_wizard_tutorial_play);
		Host.waitFor(() -> play.getVisibility() == View.VISIBLE, 15000);
		assertEquals(View.GONE, wizard.findViewById(R.id.setup_wizard_tutorial_loading).getVisibility());
		// The music is playing before the video starts, so the pause that follows is the video's
		// doing.
		Host.waitFor(() -> playing(tracks), 5000);
		play.performClick();
		VideoView video = wizard.findViewById(R.id.setup_wizard_tutorial);
		assertTrue(video.isPlaying());
		Host.waitFor(() -> !playing(tracks), 5000);
		// The host's player ends the video; the music goes on.
		video.stopPlayback();
		Host.waitFor(() -> playing(tracks), 5000);

		for (int id : new int[] {R.id.setup_wizard_like, R.id.setup_wizard_follow})
		{
			wizard.findViewById(id).performClick();
			// Like and follow each open an http address in the browser.
			Intent browser = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals("http", browser.getData().getScheme());
		}

		// Played again from its controls, the video pauses the music, and the wizard closes on it:
		// the sound switched off and on in the settings plays the music again.
		video.start();
		Host.waitFor(() -> !playing(tracks), 5000);
		wizard.findViewById(R.id.setup_wizard_start).performClick();
		assertEquals(View.GONE, wizard.getVisibility());
		assertEquals(View.VISIBLE, ApplicationGLSurface.getInstance().getVisibility());
		activity.findViewById(R.id.info_button).performClick();
		activity.findViewById(R.id.options_button).performClick();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		settings.findViewById(R.id.menu_items).findViewWithTag(SettingsMenuView.MAIN_ITEM).performClick();
		View sound = settings.findViewById(R.id.sound_effects).findViewById(R.id.item_switcher);
		// Off then on: switching sounds back on restarts the music the video paused.
		sound.performClick();
		sound.performClick();
		Host.waitFor(() -> playing(tracks), 5000);

		// The next start, as a new process, skips the wizard.
		controller.pause().stop().destroy();
		Host.prepare();
		assertTrue(wizards(Host.startMain().get()).isEmpty());
	}

	@Test
	public void musicMovesOnAtATracksEndAndPausesOnlyWhileTheWholeAppIsAway()
	{
		Host.prepare();
		ActivityController<MainActivity> controller = Host.startMain();
		MainActivity activity = controller.get();
		SoundManager.Track[] tracks = SoundManager.getInstance().getTracksList();
		// Seven tracks in the default playlist.
		assertEquals(7, tracks.length);
		Host.waitFor(tracks[0]::isPlaying, 5000);
		// Kept so that its release can be checked once the track has ended.
		MediaPlayer first = ReflectionHelpers.getField(tracks[0], "player");
		// Two seconds of main-looper time let the first track end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Host.waitFor(tracks[1]::isPlaying, 5000);
		assertTrue(tracks[0].isStopped());
		// The ended track's player is released.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

		// Going to the app's own settings screen is not leaving the app.
		activity.findViewById(R.id.setup_wizard_start).performClick();
		activity.findViewById(R.id.info_button).performClick();
		activity.findViewById(R.id.options_button).performClick();
		// Pause, then settings resumes, then main stops: the second of idling outlasts
		// Foreground's 500 ms check, so music still playing shows no background was reported.
		controller.pause();
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		controller.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(playing(tracks));

		// With every activity stopped, the check fires and the music pauses; restart and resume
		// bring it back.
		settings.pause().stop();
		Host.waitFor(() -> !playing(tracks), 5000);
		settings.restart().resume();
		Host.waitFor(() -> playing(tracks), 5000);

		// The playlist is kept in tracks.json: tracks disabled there are skipped on the next start,
		// and the one left enabled plays again after its end.
		for (int i = 0; i < tracks.length; i++)
		{
			if (i != 1)
			{
				tracks[i].disable();
			}
		}
		SoundManager.getInstance().saveTracks();
		settings.pause().stop().destroy();
		controller.destroy();
		Host.prepare();
		Host.startMain();
		SoundManager.Track[] loaded = SoundManager.getInstance().getTracksList();
		Host.waitFor(loaded[1]::isPlaying, 5000);
		// Track 0 is disabled, so it never starts.
		assertTrue(loaded[0].isStopped());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Host.waitFor(loaded[1]::isPlaying, 5000);
	}

	@Test
	public void theWizardsTimersEndWithItsScreenAndNoneStartsAfterItClosed()
	{
		Host.prepare();
		ActivityController<MainActivity> controller = Host.startMain();
		SetupWizardView wizard = wizards(controller.get()).get(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		Host.waitFor(() -> wizard.findViewById(R.id.setup_wizard_tutorial_play).getVisibility() == View.VISIBLE, 15000);
		// Host.threads counts live threads by name; both wizard threads run while the tutorial
		// shows.
		assertTrue(running("SetupWizardView.updateWizard()") && running("SetupWizardView.updateVideo()"));
		// The screen goes while the wizard shows, without its Start button.
		controller.pause().stop().destroy();
		Host.waitFor(() -> !running("SetupWizardView.updateWizard()") && !running("SetupWizardView.updateVideo()"), 5000);

		// Closed after the welcome fade, before the tutorial's address arrives.
		Host.prepare();
		SetupWizardView next = wizards(Host.startMain().get()).get(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		next.findViewById(R.id.setup_wizard_start).performClick();
		Host.waitFor(() -> next.findViewById(R.id.setup_wizard_tutorial_play).getVisibility() == View.VISIBLE, 15000);
		// Closed early, the wizard starts no video thread when the address arrives; two seconds to
		// see none left.
		Host.waitFor(() -> !running("SetupWizardView.updateVideo()"), 2000);
	}

	private static boolean running(String thread)
	{
		return Host.threads(thread) > 0;
	}

	@Test
	public void anEngineTapPlaysASoundOnlyWhileSoundsAreOn() throws InterruptedException
	{
		Host.prepare();
		MainActivity main = Host.startMain().get();
		main.findViewById(R.id.setup_wizard_start).performClick();
		Host.buyInfoPack(main);
		Host.showInSearch(main, "Sirius").findViewById(R.id.locate_button).performClick();
		tap();
		// Robolectric's SoundPool shadow records every play; the pool is read by reflection from
		// SoundManager's static field.
		List<?> played = ReflectionHelpers.getField(shadowOf((SoundPool) ReflectionHelpers.getStaticField(SoundManager.class, "soundsPool")), "playedSounds");
		int count = played.size();
		tap();
		// Exactly one sound per tap.
		assertEquals(count + 1, played.size());
		// Played at half volume on the left channel.
		assertEquals(0.5f, ((ShadowSoundPool.Playback) played.get(count)).leftVolume, 0);

		AppSettings.getInstance().setSoundsEnabled(false);
		tap();
		// With sounds off, a tap adds nothing.
		assertEquals(count + 1, played.size());

		// Nor does the next start play music.
		Host.prepare();
		Host.startMain();
		// A real 300 ms for any music to start before checking that none has.
		Thread.sleep(300);
		assertFalse(playing(SoundManager.getInstance().getTracksList()));
	}

	/** A tap on the object located on the sky. */
	private static void tap()
	{
		Host.tap(100, 100);
	}

	private static boolean playing(SoundManager.Track[] tracks)
	{
		for (SoundManager.Track track : tracks)
		{
			if (track.isPlaying())
			{
				return true;
			}
		}
		return false;
	}

	private static List<SetupWizardView> wizards(MainActivity activity)
	{
		// Searches below base_layout; an empty list means no wizard was added.
		return Utilities.findChildrenByClass((ViewGroup) activity.findViewById(R.id.base_layout), SetupWizardView.class);
	}
}
