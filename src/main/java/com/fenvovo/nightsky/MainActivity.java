/*
 * Hosts the sky renderer. It builds a GL surface, lays the button interface and a loading view
 * over it, and wires each button to native calls, other screens or purchase prompts. onCreate
 * stores the activity in a static field before calling jniExtractClassLoader, so static helpers
 * such as showObjectInfo and getScaleFactor can reach it. isSkyView records which of the two views
 * is showing; switchViews flips it, starts or stops the camera overlay, and queues jniSwitchView
 * onto the GL thread. Sensors are rebuilt in onRestart and dropped in onStop, while the purchase
 * service and the foreground listener are released in onDestroy.
 */
package com.fenvovo.nightsky;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class MainActivity extends Activity
{
	/**
	 * Set in onCreate and never cleared here, so it holds the most recently created activity.
	 * Every static method that dereferences it needs onCreate to have run first.
	 */
	private static MainActivity instance = null;

	/**
	 * Created once in onCreate and added to base_layout beneath the button interface, so the
	 * buttons draw over the rendered sky.
	 */
	private ApplicationGLSurface glView;
	private GLRenderer glRenderer;
	/**
	 * Starts true. Only switchViews flips it, and only as its last step before queuing the native
	 * view switch.
	 */
	private boolean isSkyView = true;
	/**
	 * Toggled by share_button to show or hide the two share sub-buttons.
	 */
	private boolean isShareExpanded = false;
	/**
	 * Toggled by info_button. It also decides whether compass_button may appear, in three places
	 * that use the same rule.
	 */
	private boolean isInfoExpanded = false;
	/**
	 * Null between onStop and the next onRestart, which recreates it.
	 */
	private SensorsManager sensorsManager = null;
	/**
	 * Guards startCapture and stopCapture so the camera preview is added at most once and removed
	 * only when present.
	 */
	private boolean captureActive = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
	    instance = this;
	    // The instance is assigned before this native call, so anything that reads getInstance
	    // during the call sees this activity.
	    jniExtractClassLoader(this);

	    // Runs before setContentView so the layout is measured without the status bar.
	    Utilities.hideStatusBar(this);
		setContentView(R.layout.activity_main);

		// Initialize assets provider
		AssetsProvider.setAssetManager(getAssets());
		
		// Initialize resources manager 
		ResourcesManager.getInstance().setContext(getApplicationContext());

		// Attach GLSurfaceView to root layout
		if (glView == null)
		{
			glView = new ApplicationGLSurface(this);
			if (glRenderer == null)
				glRenderer = new GLRenderer();
			glView.setRenderer(glRenderer);
			glView.setKeepScreenOn(true);
			// Keeps the GL context across pauses, so renderer resources survive the activity going
			// to the background.
			glView.setPreserveEGLContextOnPause(true);
		}
		((FrameLayout)findViewById(R.id.base_layout)).addView(glView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		// Initialize main user interface
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		((FrameLayout)findViewById(R.id.base_layout)).addView(inflater.inflate(R.layout.main_ui, null, false), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		// Always passes planet index 2. When going from sky to globe this selects the third entry
		// of the names array in switchViews; the other direction ignores the index.
		findViewById(R.id.view_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				switchViews(2);
			}
		});
		findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ImageButton shareAppButton = (ImageButton)findViewById(R.id.share_app_button);
				ImageButton shareSkyButton = (ImageButton)findViewById(R.id.share_sky_button);
				// The flag is read before it is flipped, so a collapsed group becomes visible and
				// an expanded one becomes hidden.
				if (isShareExpanded)
				{
					shareAppButton.setVisibility(View.GONE);
					shareSkyButton.setVisibility(View.GONE);
				}
				else
				{
					shareAppButton.setVisibility(View.VISIBLE);
					shareSkyButton.setVisibility(View.VISIBLE);
				}
				isShareExpanded = !isShareExpanded;
			}
		});
		findViewById(R.id.info_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ImageButton newsButton = (ImageButton)findViewById(R.id.news_button);
				ImageButton cloudsButton = (ImageButton)findViewById(R.id.clouds_button);
				ImageButton communityButton = (ImageButton)findViewById(R.id.community_button);
				ImageButton compassButton = (ImageButton)findViewById(R.id.compass_button);
				ImageButton travellerButton = (ImageButton)findViewById(R.id.traveller_button);
				ImageButton optionsButton = (ImageButton)findViewById(R.id.options_button);
				// Toggles five buttons. compass_button is handled after the flip instead, because
				// it is shown only while the group is expanded and the native compass is off.
				if (isInfoExpanded)
				{
					newsButton.setVisibility(View.GONE);
					cloudsButton.setVisibility(View.GONE);
					communityButton.setVisibility(View.GONE);
					travellerButton.setVisibility(View.GONE);
					optionsButton.setVisibility(View.GONE);
        		}
				else
				{
					newsButton.setVisibility(View.VISIBLE);
					cloudsButton.setVisibility(View.VISIBLE);
					communityButton.setVisibility(View.VISIBLE);
					travellerButton.setVisibility(View.VISIBLE);
					optionsButton.setVisibility(View.VISIBLE);
				}
				isInfoExpanded = !isInfoExpanded;
				compassButton.setVisibility(!jniIsCompasEnabled() && isInfoExpanded ? View.VISIBLE : View.GONE);
			}
		});
		findViewById(R.id.news_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				startActivity(new Intent(MainActivity.this, NewsActivity.class));
			}
		});
		findViewById(R.id.community_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The community screen needs Play Services. After that check, an active
				// subscription opens the screen and an inactive one opens the subscription screen.
				if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(MainActivity.this) == ConnectionResult.SUCCESS)
				{
					if (SubscriptionsManager.getInstance().isActive())
					{
						startActivity(new Intent(MainActivity.this, CommunityActivity.class));
					}
					else
					{
						startActivity(new Intent(MainActivity.this, SubscriptionsActivity.class));
					}
				}
				else
				{
					new AlertDialog.Builder(MainActivity.this).
						setTitle(R.string.app_name).
						setMessage(R.string.no_play_services).
						setNeutralButton("Ok", null).
						create().
						show();
				}
			}
		});
		findViewById(R.id.options_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				startActivity(new Intent(MainActivity.this, SettingsActivity.class));
			}
		});
		findViewById(R.id.clouds_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				startActivity(new Intent(MainActivity.this, StargazingConditionsActivity.class));
			}
		});
		findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Search is gated the same way as showObjectInfo: the pro version or a purchased
				// info pack opens it, and anything else shows the purchase prompt.
				if (VersionManager.isPro(MainActivity.this) || AppSettings.getInstance().isInfoPackPurchased())
				{
					startActivity(new Intent(MainActivity.this, SearchActivity.class));
				}
				else
				{
					purchaseInfoPack();
				}
			}
		});
		findViewById(R.id.compass_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				NotificationView.show(R.string.notification_sky_tracking_title, R.string.notification_sky_tracking_hint);
				// The button hides again on the next postRender once jniIsCompasEnabled reports
				// true.
				jniEnableCompas();
			}
		});
		findViewById(R.id.traveller_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				NotificationView.show(R.string.notification_world_traveller_title);
				// In sky view it first switches silently to the globe using index 2. Item 2 of the
				// traveller list is preselected only when no custom location exists.
				if (isSkyView)
				{
					switchViews(2, true);
				}
				if (WorldTravellerManager.getInstance().getCustomLocation() == null)
				{
					((WorldTravellerView) findViewById(R.id.world_traveller_ui)).selectItem(2);
				}
				jniEnableWorldTraveller();
			}
		});
		findViewById(R.id.share_app_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				SharingManager.getInstance().shareApp(MainActivity.this);
			}
		});		
		findViewById(R.id.share_sky_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Copies the surface into a bitmap of the same size. Bitmap.createBitmap throws if
				// the view has not been laid out yet and its width or height is zero.
				Bitmap bitmap = Bitmap.createBitmap(glView.getWidth(), glView.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(bitmap);
				glView.draw(c);
				SharingManager.getInstance().shareSky(MainActivity.this, bitmap);
			}
		});

		((FrameLayout)findViewById(R.id.base_layout)).addView(new LoadingView(this), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		sensorsManager = new SensorsManager(this);

		// Initialize 'In App' feature
		PurchasesManager.getInstance().initializeService(this);
		// A restored purchase whose ID matches the info pack only sets the enabled flag. The
		// purchase flow in purchaseInfoPack sets both the enabled and the purchased flags.
		PurchasesManager.getInstance().restorePurchases(new PurchasesManager.PurchaseListener()
		{
			@Override
			public void onPurchaseFinished(String purchaseID, String token)
			{
				if (purchaseID.equals(getString(R.string.purchase_info_pack_id)))
				{
					AppSettings.getInstance().setInfoPackEnabled(true);
				}
			}
		});
		// Paired with the removeListener call in onDestroy.
		Foreground.get(this).addListener(backgroundListener);

		// Check subscriptions status
		SubscriptionsManager.getInstance(this).restore();

		// Add ad-view for free version
		if (VersionManager.isLite(this))
		{
			// Only the lite version builds and loads a smart banner into ad_view_holder.
			AdView adView = new AdView(this);
		    adView.setAdUnitId(getString(R.string.admob_key));
		    adView.setAdSize(AdSize.SMART_BANNER);
			((FrameLayout)findViewById(R.id.ad_view_holder)).addView(adView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		    AdRequest adRequest = new AdRequest.Builder().build();
		    adView.loadAd(adRequest);
		}
		
		// Adjust buttons sizes on small screens
		final int maxButtonSize = Utilities.convertToPixels(60, this);
		// A tenth of the screen width or height in dp, converted to pixels, capped at 60 dp; for
		// example 360 dp wide gives 36 dp before conversion.
		int horizontalButtonSize = Utilities.convertToPixels(getResources().getConfiguration().screenWidthDp / 10, this);
		int verticalButtonSize = Utilities.convertToPixels(getResources().getConfiguration().screenHeightDp / 10, this);
		// Takes the smallest of the three pixel sizes. For example, if they convert to 180, 108
		// and 192 px, every listed button becomes 108 by 108 px.
		int buttonsSize = Math.min(maxButtonSize, Math.min(horizontalButtonSize, verticalButtonSize));
		
		Log.e("NightSky", "Buttons size: " + buttonsSize + "x" + buttonsSize);
		updateLayoutSize(findViewById(R.id.search_button), buttonsSize, buttonsSize);
		updateLayoutSize(findViewById(R.id.share_button), buttonsSize, buttonsSize);
		updateLayoutSize(findViewById(R.id.view_button), buttonsSize, buttonsSize);
		updateLayoutSize(findViewById(R.id.info_button), buttonsSize, buttonsSize);
		updateLayoutSize(findViewById(R.id.share_app_button), buttonsSize, buttonsSize);
		updateLayoutSize(findViewById(R.id.share_sky_button), buttonsSize, buttonsSize);
		updateLayoutSize(findViewById(R.id.news_button), buttonsSize, buttonsSize);
		updateLayoutSize(findViewById(R.id.clouds_button), buttonsSize, buttonsSize);
		updateLayoutSize(findViewById(R.id.community_button), buttonsSize, buttonsSize);
		updateLayoutSize(findViewById(R.id.compass_button), buttonsSize, buttonsSize);
		updateLayoutSize(findViewById(R.id.traveller_button), buttonsSize, buttonsSize);
		updateLayoutSize(findViewById(R.id.options_button), buttonsSize, buttonsSize);
	}


	/**
	 * Overwrites width and height on the view's existing layout params. The view must already have
	 * params, which inflation from the layout provides.
	 */
	private void updateLayoutSize(View view, int width, int height)
	{
		LayoutParams params = view.getLayoutParams();
		params.width = width;
		params.height = height;
		view.setLayoutParams(params);
	}


	@Override
	public void onRestart()
	{
		super.onRestart();
		// onStop discards the manager, so a fresh one is built when the activity comes back from
		// being stopped.
		sensorsManager = new SensorsManager(this);
	}


	@Override
	public void onStop()
	{
		super.onStop();
		// Unregisters before dropping the reference. onRestart is what recreates it.
		sensorsManager.unregister();
		sensorsManager = null;
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Releases the purchase service started in onCreate and detaches the background listener.
		PurchasesManager.getInstance().releaseService(this);
		Foreground.get(MainActivity.this).removeListener(backgroundListener);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The purchase manager sees the result before the superclass handler runs.
		PurchasesManager.getInstance().onActivityResult(requestCode, resultCode, data);
	    super.onActivityResult(requestCode, resultCode, data);
	}

	
	/**
	 * Returns null until the first onCreate has run.
	 */
	public static MainActivity getInstance()
	{
		return instance;
	}
	

	public void switchViews(final int planetID)
	{
		switchViews(planetID, false);
	}
	/**
	 * Sets the view button's drawable from the view being left: stars when leaving sky view, globe
	 * when leaving the globe. Red vision is applied again because the new background drawable has
	 * no filter. Going from sky to globe, it stops the camera, selects the planet natively and
	 * shows that planet's name unless silent. Going back, it restarts the camera when AR is
	 * enabled. The flag is flipped only after these branches.
	 */
	public void switchViews(final int planetID, boolean silent)
	{
		findViewById(R.id.view_button).setBackgroundResource(isSkyView ? R.drawable.stars_button : R.drawable.globe_button);
		if (AppSettings.getInstance().isRedVisionEnabled())
		{
			findViewById(R.id.view_button).getBackground().setColorFilter(Color.argb(0xFF, 0xFF, 0x00, 0x00), PorterDuff.Mode.SRC_ATOP);
		}
		ImageButton compassButton = (ImageButton)findViewById(R.id.compass_button);
		
		if (isSkyView)
		{
			stopCapture();
			jniSwitchPlanet(planetID);
			String hintMessageFormat = getResources().getString(R.string.notification_solar_system_title);
    		// planetID indexes this array directly. For example, 2 gives the earth string and 3
    		// gives the moon string, and an index outside 0 to 10 throws when the notification is
    		// built.
    		String[] planetsNamesArray = {
    			getResources().getString(R.string.mercury),
    			getResources().getString(R.string.venus),
    			getResources().getString(R.string.earth),
    			getResources().getString(R.string.moon),
    			getResources().getString(R.string.mars),
    			getResources().getString(R.string.jupiter),
    			getResources().getString(R.string.saturn),
    			getResources().getString(R.string.uranus),
    			getResources().getString(R.string.neptune),
    			getResources().getString(R.string.pluto),
    			getResources().getString(R.string.sun)};
			if (!silent)
			{
				NotificationView.show(String.format(hintMessageFormat, planetsNamesArray[planetID]),
						getResources().getString(R.string.notification_solar_system_hint));
			}
		}
		else
		{
			if (AppSettings.getInstance().isAREnabled())
			{
				startCapture();
			}
		}
		// The same visibility rule as the info button and postRender: visible only while the group
		// is expanded and the compass is off.
		compassButton.setVisibility(!jniIsCompasEnabled() && isInfoExpanded ? View.VISIBLE : View.GONE);
		// isSkyView has not been flipped yet, so false here means the switch is going back to sky
		// view.
		if (!isSkyView && !silent)
		{
			NotificationView.show(R.string.notification_sky_view_title);
		}
		isSkyView = !isSkyView;
		// The native switch runs on the renderer's thread rather than the UI thread.
		glView.queueEvent(new Runnable()
		{
			@Override
			public void run()
			{
				jniSwitchView();
			}
		});
	}
	/**
	 * Does nothing if the globe is already showing.
	 */
	public void switchToGlobeView(int planetID)
	{
		if (isSkyView)
		{
			switchViews(planetID);
		}
	}
	/**
	 * Index 2 is passed only to satisfy the signature, since the globe-to-sky branch never reads
	 * it.
	 */
	public void switchToSkyView()
	{
		if (!isSkyView)
		{
			switchViews(2);
		}
	}
	/**
	 * The preview is built with the rotation read at this moment. onConfigurationChanged restarts
	 * it so the rotation is read again.
	 */
	public void startCapture()
	{
		if (!captureActive)
		{
			captureActive = true;
			((FrameLayout)findViewById(R.id.camera_overlay_holder)).addView(new CameraPreview(this, getScreenRotation()), new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}
	/**
	 * Clears every child of camera_overlay_holder, not just the preview added in startCapture.
	 */
	public void stopCapture()
	{
		if (captureActive)
		{
			captureActive = false;
			((FrameLayout)findViewById(R.id.camera_overlay_holder)).removeAllViews();
		}
	}
	/**
	 * Posts a compass visibility update to the UI thread, so it can be called from another thread.
	 */
	public void postRender()
	{
		MainActivity.this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				findViewById(R.id.compass_button).setVisibility(jniIsCompasEnabled() || !isInfoExpanded ? View.GONE : View.VISIBLE);
			}
		});
	}
	/**
	 * Static, and it reaches the activity through instance. The whole body runs on the UI thread
	 * because it starts activities and may show a dialog.
	 */
	private static void showObjectInfo(final String name)
	{
		instance.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (VersionManager.isPro(instance) || AppSettings.getInstance().isInfoPackPurchased())
				{
					Log.e("NightSky", "Show '" + name + "'");
					Intent intent = new Intent(instance, SearchActivity.class);
					intent.putExtra("initial_object", name);
					instance.startActivity(intent);
				}
				else
				{
					instance.purchaseInfoPack();
				}
			}
		});
	}

	/**
	 * Hiding the surface is the only way the rendering is paused here; resumeRendering shows it
	 * again.
	 */
	public void pauseRendering()
	{
		glView.setVisibility(View.GONE);
	}


	/**
	 * SRC_ATOP with opaque red tints each button background red. Passing false clears the filter.
	 * The view button is tinted again in switchViews because that method replaces its background.
	 */
	public void setRedVisionEnabled(boolean value)
	{
		if (value)
		{
			findViewById(R.id.search_button).getBackground().setColorFilter(Color.argb(0xFF, 0xFF, 0x00, 0x00), PorterDuff.Mode.SRC_ATOP);
			findViewById(R.id.share_button).getBackground().setColorFilter(Color.argb(0xFF, 0xFF, 0x00, 0x00), PorterDuff.Mode.SRC_ATOP);
			findViewById(R.id.view_button).getBackground().setColorFilter(Color.argb(0xFF, 0xFF, 0x00, 0x00), PorterDuff.Mode.SRC_ATOP);
			findViewById(R.id.info_button).getBackground().setColorFilter(Color.argb(0xFF, 0xFF, 0x00, 0x00), PorterDuff.Mode.SRC_ATOP);
			findViewById(R.id.share_app_button).getBackground().setColorFilter(Color.argb(0xFF, 0xFF, 0x00, 0x00), PorterDuff.Mode.SRC_ATOP);
			findViewById(R.id.share_sky_button).getBackground().setColorFilter(Color.argb(0xFF, 0xFF, 0x00, 0x00), PorterDuff.Mode.SRC_ATOP);
			findViewById(R.id.news_button).getBackground().setColorFilter(Color.argb(0xFF, 0xFF, 0x00, 0x00), PorterDuff.Mode.SRC_ATOP);
			findViewById(R.id.clouds_button).getBackground().setColorFilter(Color.argb(0xFF, 0xFF, 0x00, 0x00), PorterDuff.Mode.SRC_ATOP);
			findViewById(R.id.community_button).getBackground().setColorFilter(Color.argb(0xFF, 0xFF, 0x00, 0x00), PorterDuff.Mode.SRC_ATOP);
			findViewById(R.id.compass_button).getBackground().setColorFilter(Color.argb(0xFF, 0xFF, 0x00, 0x00), PorterDuff.Mode.SRC_ATOP);
			findViewById(R.id.traveller_button).getBackground().setColorFilter(Color.argb(0xFF, 0xFF, 0x00, 0x00), PorterDuff.Mode.SRC_ATOP);
			findViewById(R.id.options_button).getBackground().setColorFilter(Color.argb(0xFF, 0xFF, 0x00, 0x00), PorterDuff.Mode.SRC_ATOP);
		}
		else
		{
			findViewById(R.id.search_button).getBackground().setColorFilter(null);
			findViewById(R.id.share_button).getBackground().setColorFilter(null);
			findViewById(R.id.view_button).getBackground().setColorFilter(null);
			findViewById(R.id.info_button).getBackground().setColorFilter(null);
			findViewById(R.id.share_app_button).getBackground().setColorFilter(null);
			findViewById(R.id.share_sky_button).getBackground().setColorFilter(null);
			findViewById(R.id.news_button).getBackground().setColorFilter(null);
			findViewById(R.id.clouds_button).getBackground().setColorFilter(null);
			findViewById(R.id.community_button).getBackground().setColorFilter(null);
			findViewById(R.id.compass_button).getBackground().setColorFilter(null);
			findViewById(R.id.traveller_button).getBackground().setColorFilter(null);
			findViewById(R.id.options_button).getBackground().setColorFilter(null);
		}
	}

	
	public void resumeRendering()
	{
		glView.setVisibility(View.VISIBLE);
	}
	
	
	public void upgradeToFullVersion()
	{
		UpgradeView.getInstance().show();
	}
	

	/**
	 * Shows a yes or no dialog. Yes starts the info pack purchase. On success the callback posts
	 * to the UI thread, sets both the enabled and purchased flags and confirms with a dialog;
	 * declining does nothing.
	 */
	public void purchaseInfoPack()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.purchase_info_pack_message);
		builder.setNegativeButton(R.string.purchase_info_pack_no, null);
		builder.setPositiveButton(R.string.purchase_info_pack_yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
            	PurchasesManager.getInstance().makePurchase(MainActivity.this, getString(R.string.purchase_info_pack_id), new PurchasesManager.PurchaseListener()
        		{
					@Override
					public void onPurchaseFinished(String purchase, String token)
					{
						MainActivity.this.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								AppSettings.getInstance().setInfoPackEnabled(true);
								AppSettings.getInstance().setInfoPackPurchased(true);
								(new AlertDialog.Builder(MainActivity.this)).
									setTitle(R.string.app_name).
									setMessage(R.string.purchase_info_pack_success).
									setNeutralButton("Ok", null).
									create().
									show();
							}
						});
					}
        		});  
			}
		});
		builder.create().show();
	}


    @Override
    public void onBackPressed()
    {
    	// From the globe, Back returns to the sky. From the sky, the task moves to the background
    	// instead of the activity finishing.
    	if (!isSkyView)
    	{
    		switchViews(2);
    	}
    	else
    	{
    		super.moveTaskToBack(true);
    	}
    }


	// Camera preview rotation in degrees for the current display rotation
	private int getScreenRotation()
	{
		// Reads the rotation through the static instance rather than this.
		WindowManager windowManager = (WindowManager) MainActivity.getInstance().getSystemService(Context.WINDOW_SERVICE);
		int orientation = windowManager.getDefaultDisplay().getRotation();
		// Maps display rotation to preview degrees: 90 gives 270, 180 gives 180, 270 gives 90, and
		// anything else, including 0, gives 0.
		switch (orientation)
		{
			case Surface.ROTATION_90: return 270;
			case Surface.ROTATION_180: return 180;
			case Surface.ROTATION_270: return 90;
		}
		return 0;
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Refreshes views that depend on the configuration.
		TimeMachineView.getInstance().updateCategory();
		LightSpectrumArrayView.getInstance().update();
		
		// Update camera preview orientation
		if (captureActive)
		{
			stopCapture();
			// Restarts the preview 10 ms later on the main looper, so the new preview is created
			// with the rotation read at that point.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					startCapture();
				}
			}, 10);
		}
	}


	/**
	 * Pauses sound when the app goes to the background and resumes it when the app returns.
	 */
	Foreground.Listener backgroundListener = new Foreground.Listener()
	{
		@Override
		public void onBecameForeground()
		{
			SoundManager.getInstance().resumePlayback();
		}
		@Override
		public void onBecameBackground()
		{
			SoundManager.getInstance().pausePlayback();
		}
	};


	/**
	 * Screen density read through instance, so it needs onCreate to have run.
	 */
	public static float getScaleFactor()
	{
		return instance.getResources().getDisplayMetrics().density;
	}


	
	/**
	 * Loads the native library when the class is initialized, before any jni method below can be
	 * called.
	 */
	static
    {
        System.loadLibrary("nightsky");
    }
	
	/**
	 * Static native entry points implemented in the nightsky library.
	 */
	private native static boolean jniIsWorldTravellerEnabled();
	private native static void jniSwitchPlanet(int planetID);
	private native static void jniSwitchView();
	private native static void jniEnableCompas();
	private native static boolean jniIsCompasEnabled();
	private native static void jniExtractClassLoader(Context context);
	private native static void jniEnableWorldTraveller();
}
