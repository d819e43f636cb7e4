package com.fenvovo.nightsky;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.vending.billing.BillingStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * What Android itself supplies to the app, set up through Robolectric's own calls: the billing
 * service that PurchasesManager binds to (the billing stand-in), the lengths of the media that
 * MediaPlayer asks for, the app's backend replacement on this machine, and Vimeo's host name
 * resolved to it. Then the launcher start of MainActivity, with the loading screen run out.
 */
public final class Host
{
	/**
	 * Every controller launchMain started. The list is static, so it outlives each test until
	 * finish destroys the controllers and clears it.
	 */
	private static final List<ActivityController<MainActivity>> started = new ArrayList<ActivityController<MainActivity>>();
	/**
	 * URL.setURLStreamHandlerFactory may be called only once per JVM; a second call throws an
	 * Error. This flag keeps resolveVimeo to one call.
	 */
	private static boolean vimeoResolved = false;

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
			// The previous test's background commit is joined first, so it cannot write
			// settings.json after the reset.
			settingsSaved();
			java.lang.reflect.Field sound = SoundManager.class.getDeclaredField("instance");
			sound.setAccessible(true);
			// The old SoundManager is paused before its field is cleared, since clearing the field
			// does not stop its playback.
			if (sound.get(null) != null)
			{
				((SoundManager) sound.get(null)).pausePlayback();
			}
			// Every listed class needs a static field named "instance". A missing one throws
			// NoSuchFieldException, which becomes the AssertionError below.
			for (Class<?> singleton : new Class<?>[] {AppSettings.class, SoundManager.class, PurchasesManager.class,
					SubscriptionsManager.class, NotificationCenter.class, VimeoLoader.class, StargazingConditionsManager.class,
					NewsManager.class, ResourcesManager.class, SharingManager.class, InfoPackManager.class,
					WorldTravellerManager.class, Foreground.class})
			{
				java.lang.reflect.Field instance = singleton.getDeclaredField("instance");
				instance.setAccessible(true);
				// The field is static, so the receiver is null.
				instance.set(null, null);
			}
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
		// Purchases marked in earlier tests are forgotten.
		BillingStandIn.clearBought();
		Application application = RuntimeEnvironment.getApplication();
		// A new start of the backend reads its data files afresh
		BackendServer.stop();
		// The port comes from server_url, so the backend listens where the app sends its requests.
		// A URL with no explicit port gives -1 here.
		BackendServer.start(URI.create(application.getString(R.string.server_url)).getPort());
		resolveVimeo();

		// This action and package must match the intent the app binds with, or the binding finds
		// no service.
		Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		billing.setPackage("com.android.vending");
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(billing,
				new ComponentName("com.android.vending", BillingStandIn.class.getName()),
				Robolectric.buildService(BillingStandIn.class).create().get().onBind(billing));

		// Frames follow the clock, so the setup wizard's endless animation runs frame by frame.
		ShadowChoreographer.setPaused(true);
		// Every data source reports a duration of 2000 ms and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(2000, 0));
	}

	/**
	 * Vimeo's host name, as a device's network would resolve it, leads to this machine: once per
	 * JVM, https requests for player.vimeo.com go to the backend replacement over http. Other https
	 * addresses keep the JDK's own handler, and fail as they would without it.
	 */
	private static void resolveVimeo()
	{
		if (vimeoResolved)
		{
			return;
		}
		try
		{
			// Made before the factory is set, it keeps the JDK's https handler
			final URL jdkHttps = new URL("https://localhost/");
			// Returning null for any other protocol leaves the JDK's default handlers in place.
			URL.setURLStreamHandlerFactory((String protocol) -> !protocol.equals("https") ? null : new URLStreamHandler()
			{
				@Override
				protected URLConnection openConnection(URL url) throws IOException
				{
					if (url.getHost().equals("player.vimeo.com"))
					{
						return new URL("http", "localhost", BackendServer.PORT, url.getFile()).openConnection();
					}
					// jdkHttps is given as the context with the same protocol, so the new URL
					// takes its JDK handler and does not loop back into this one.
					return new URL(jdkHttps, url.toString()).openConnection();
				}
			});
		}
		catch (MalformedURLException e)
		{
			throw new AssertionError(e);
		}
		// Set only once the factory is installed, so a failure leaves the flag false.
		vimeoResolved = true;
	}

	/** Waits for AppSettings' commit in the background, so settings.json holds what was set. */
	public static void settingsSaved()
	{
		// With no AppSettings instance, or no commit thread, there is nothing to wait for.
		AppSettings settings = ReflectionHelpers.getStaticField(AppSettings.class, "instance");
		Thread commit = settings == null ? null : (Thread) ReflectionHelpers.getField(settings, "commitThread");
		try
		{
			if (commit != null)
			{
				commit.join();
			}
		}
		catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
	}

	/** How many live threads have the given name. */
	public static long threads(String name)
	{
		// Counts live threads in every thread group, matched by exact name.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals(name)).count();
	}

	/** Starts MainActivity through its launcher intent and waits until the loading screen is gone. */
	public static ActivityController<MainActivity> startMain()
	{
		ActivityController<MainActivity> controller = launchMain();
		// The loading screen gets up to 20 seconds to go.
		waitFor(() -> loadingHidden(controller.get()), 20000);
		return controller;
	}

	/** Starts MainActivity through its launcher intent, with its loading screen still running. */
	public static ActivityController<MainActivity> launchMain()
	{
		Application application = RuntimeEnvironment.getApplication();
		Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
		// setup runs create, start, postCreate, resume and visible in turn.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		// Recorded so finish destroys it even when a test does not.
		started.add(controller);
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
			// Screens a test already destroyed are skipped.
			if (!controller.get().isDestroyed())
			{
				controller.destroy();
			}
		}
		started.clear();
	}

	/** Pays for the info pack through the stand-in, then buys it through the offer as a user does. */
	public static void buyInfoPack(MainActivity main)
	{
		// Marked bought before the flow starts, so the billing service reports it as paid.
		BillingStandIn.markBought(main.getString(R.string.purchase_info_pack_id));
		main.purchaseInfoPack();
		// The positive button accepts the offer.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> AppSettings.getInstance().isInfoPackPurchased(), 5000);
		// Once the purchase is recorded, the latest dialog is the success message.
		assertEquals(main.getString(R.string.purchase_info_pack_success), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** Search from the main screen's search button, with the named object's page opened from its list. */
	public static SearchActivity showInSearch(MainActivity main, String name)
	{
		main.findViewById(R.id.search_button).performClick();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list = search.findViewById(R.id.items_list);
		// The name must be listed; indexOf gives -1 otherwise.
		shadowOf(list).performItemClick(names(list).indexOf(name));
		return search;
	}

	/** The names that Search's list shows, in order. */
	public static List<String> names(ListView list)
	{
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			// The cast fails on any adapter item that is not an InfoPackItem.
			names.add(((InfoPackManager.InfoPackItem) list.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	/**
	 * A finger put down on the engine's view at (x, y) and lifted without a move; returns once the
	 * engine has taken it and the main thread has run what it posted.
	 */
	public static void tap(float x, float y)
	{
		ApplicationGLSurface view = ApplicationGLSurface.getInstance();
		// Both events share one down time and one point, and the up comes 50 ms later, so no move
		// is seen.
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
		AtomicBoolean taken = new AtomicBoolean();
		// GL events run in queue order, so this one runs only after whatever the touch queued
		// before it.
		view.queueEvent(() -> taken.set(true));
		waitFor(taken::get, 5000);
		// Then the main looper runs what the GL thread posted to it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static boolean loadingHidden(MainActivity activity)
	{
		// Any visible LoadingView under base_layout means loading. With none found, the screen
		// counts as hidden.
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
		// The deadline is on the wall clock, not the looper's clock, which moves 20 ms each pass.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true)
		{
			// The paused looper's clock moves on 20 ms and due tasks run. Together with the 20 ms
			// sleep, this keeps it close to real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean())
			{
				return;
			}
			// The condition is checked before the deadline, so a condition that is already true
			// returns even with a zero timeout.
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
