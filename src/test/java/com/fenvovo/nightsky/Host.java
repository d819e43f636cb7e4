package com.fenvovo.nightsky;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.BillingStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * What Android itself supplies to the app, set up through Robolectric's own calls: the billing
 * service that PurchasesManager binds to (the billing stand-in), the lengths of the media that
 * MediaPlayer asks for, and the app's backend replacement on this machine. Then the launcher
 * start of MainActivity, with the loading screen run out.
 */
public final class Host
{
	private static final List<ActivityController<MainActivity>> started = new ArrayList<ActivityController<MainActivity>>();

	private Host()
	{
	}

	/**
	 * One JVM runs every test, as one process: the app's singletons are reset so each test starts
	 * as a new process would.
	 */
	public static void prepare()
	{
		try
		{
			java.lang.reflect.Field sound = SoundManager.class.getDeclaredField("instance");
			sound.setAccessible(true);
			if (sound.get(null) != null)
			{
				((SoundManager) sound.get(null)).pausePlayback();
			}
			for (Class<?> singleton : new Class<?>[] {AppSettings.class, SoundManager.class, PurchasesManager.class,
					SubscriptionsManager.class, NotificationCenter.class, VimeoLoader.class, StargazingConditionsManager.class,
					NewsManager.class, ResourcesManager.class, SharingManager.class, InfoPackManager.class,
					WorldTravellerManager.class, Foreground.class})
			{
				java.lang.reflect.Field instance = singleton.getDeclaredField("instance");
				instance.setAccessible(true);
				instance.set(null, null);
			}
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
		BillingStandIn.clearBought();
		Application application = RuntimeEnvironment.getApplication();
		// A new start of the backend reads its data files afresh
		BackendServer.stop();
		BackendServer.start(URI.create(application.getString(R.string.server_url)).getPort());

		Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		billing.setPackage("com.android.vending");
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(billing,
				new ComponentName("com.android.vending", BillingStandIn.class.getName()),
				Robolectric.buildService(BillingStandIn.class).create().get().onBind(billing));

		// Frames follow the clock, so the setup wizard's endless animation runs frame by frame.
		ShadowChoreographer.setPaused(true);
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(2000, 0));
	}

	/** Starts MainActivity through its launcher intent and waits until the loading screen is gone. */
	public static ActivityController<MainActivity> startMain()
	{
		Application application = RuntimeEnvironment.getApplication();
		Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		started.add(controller);
		waitFor(() -> loadingHidden(controller.get()), 20000);
		return controller;
	}

	/**
	 * Closes the main screens a test started, as the end of the process would: their views leave
	 * the window and stop their timers, which would otherwise post into the next test.
	 */
	public static void finish()
	{
		for (ActivityController<MainActivity> controller : started)
		{
			if (!controller.get().isDestroyed())
			{
				controller.destroy();
			}
		}
		started.clear();
	}

	private static boolean loadingHidden(MainActivity activity)
	{
		for (LoadingView view : Utilities.findChildrenByClass((ViewGroup) activity.findViewById(R.id.base_layout), LoadingView.class))
		{
			if (view.getVisibility() == View.VISIBLE)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Runs the main looper, its clock kept near real time, while other threads (timers, the GL
	 * thread, HTTP) do their part.
	 */
	public static void waitFor(BooleanSupplier condition, long timeoutMillis)
	{
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean())
			{
				return;
			}
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting");
			}
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}
}
