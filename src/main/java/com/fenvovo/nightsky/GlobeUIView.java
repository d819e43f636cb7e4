/*
 * An overlay of solar-system icons over the globe. A click first checks purchase state. Choosing
 * the planet already shown opens search; any other planet is sent to native code on the GL thread
 * and a notification names it. While attached, a timer asks native code every 10 ms whether the
 * overlay should show, and switches visibility on the UI thread only when the answer changes.
 */
package com.fenvovo.nightsky;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

public class GlobeUIView extends FrameLayout {

	private Timer updateTimer = null;
	private boolean isDisplayed = true;
	
	public GlobeUIView(Context context) {
		super(context);
		initComponent(context);
	}
	
	public GlobeUIView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initComponent(context);
	}
	
	private void initComponent(final Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		addView(inflater.inflate(R.layout.globe_view_ui, null, false));
		
		Utilities.makeTouchable((ImageView) findViewById(R.id.sun_item_icon));
		Utilities.makeTouchable((ImageView) findViewById(R.id.mercury_item_icon));
		Utilities.makeTouchable((ImageView) findViewById(R.id.venus_item_icon));
		Utilities.makeTouchable((ImageView) findViewById(R.id.earth_item_icon));
		Utilities.makeTouchable((ImageView) findViewById(R.id.moon_item_icon));
		Utilities.makeTouchable((ImageView) findViewById(R.id.mars_item_icon));
		Utilities.makeTouchable((ImageView) findViewById(R.id.jupiter_item_icon));
		Utilities.makeTouchable((ImageView) findViewById(R.id.saturn_item_icon));
		Utilities.makeTouchable((ImageView) findViewById(R.id.uranus_item_icon));
		Utilities.makeTouchable((ImageView) findViewById(R.id.neptune_item_icon));
		Utilities.makeTouchable((ImageView) findViewById(R.id.pluto_item_icon));
		
		OnClickListener itemsListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each item's tag is its index into the lists below, 0 for Mercury up to 10 for
				// the Sun.
				final int planetID = Integer.parseInt((String)v.getTag());
				// Without the pro version, every planet except index 2 (Earth) asks for an
				// upgrade, and Earth still needs the info pack.
				if (planetID != 2 && !VersionManager.isPro(context))
					MainActivity.getInstance().upgradeToFullVersion();
				else if (planetID == 2 && !VersionManager.isPro(context) && !AppSettings.getInstance().isInfoPackPurchased())
					MainActivity.getInstance().purchaseInfoPack();
				else {
					// Tapping the planet already shown opens search for it instead of switching to
					// it again.
					if (planetID == currentPlanet()) {
						// English names are passed as the search key whatever the device language;
						// the localized list further down is used only for the notification text.
						String[] planetList = {"Mercury", "Venus", "Earth", "Moon", "Mars", "Jupiter", "Saturn", "Uranus", "Neptune", "Pluto", "Sun"};
						Intent intent = new Intent(getContext(), SearchActivity.class);
						intent.putExtra("initial_object", planetList[planetID]);
						getContext().startActivity(intent);
					} else {
						// setPlanet runs on the GL thread through the surface's event queue, so
						// the native scene changes between frames rather than from the UI thread.
						ApplicationGLSurface.getInstance().queueEvent(new Runnable() {
							@Override
							public void run() {
								setPlanet(planetID);
							}
						});
						String[] planetList = {getResources().getString(R.string.mercury), getResources().getString(R.string.venus), getResources().getString(R.string.earth), getResources().getString(R.string.moon), getResources().getString(R.string.mars), getResources().getString(R.string.jupiter), getResources().getString(R.string.saturn), getResources().getString(R.string.uranus), getResources().getString(R.string.neptune), getResources().getString(R.string.pluto), getResources().getString(R.string.sun)};
						String message = getResources().getString(R.string.notification_solar_system_title);
						NotificationView.show(String.format(message, planetList[planetID]), getResources().getString(R.string.notification_solar_system_hint));
					}
				}
			}
		};
		findViewById(R.id.sun_item).setOnClickListener(itemsListener);
		findViewById(R.id.mercury_item).setOnClickListener(itemsListener);
		findViewById(R.id.venus_item).setOnClickListener(itemsListener);
		findViewById(R.id.earth_item).setOnClickListener(itemsListener);
		findViewById(R.id.moon_item).setOnClickListener(itemsListener);
		findViewById(R.id.mars_item).setOnClickListener(itemsListener);
		findViewById(R.id.jupiter_item).setOnClickListener(itemsListener);
		findViewById(R.id.saturn_item).setOnClickListener(itemsListener);
		findViewById(R.id.uranus_item).setOnClickListener(itemsListener);
		findViewById(R.id.neptune_item).setOnClickListener(itemsListener);
		findViewById(R.id.pluto_item).setOnClickListener(itemsListener);

		// Seeding the flag from the real visibility lets the first timer tick fix a mismatch
		// straight away.
		isDisplayed = getVisibility() == VISIBLE;
	}

	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		updateTimer = new Timer("GlobeUIView.onAttachedToWindow()");
		// The task starts at once and repeats every 10 ms on the timer's own thread; views may
		// only be touched on the UI thread, hence runOnUiThread below.
		updateTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The UI is updated only when the native answer differs from the last state, so
				// unchanged ticks cost no UI work.
				if (isDisplayed != shouldDisplay()) {
					isDisplayed = shouldDisplay();
					((Activity)getContext()).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setVisibility(isDisplayed ? VISIBLE : GONE);
						}
					});
				}
			}
		}, 0, 10);
	}
	
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// A cancelled Timer cannot be reused, which is why each attach creates a new one.
		updateTimer.cancel();
	}

	private static native int currentPlanet();
	private static native void setPlanet(int planet);
	private static native boolean shouldDisplay();
}
