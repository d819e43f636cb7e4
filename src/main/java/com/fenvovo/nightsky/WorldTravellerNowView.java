/*
 * Shows a travelling-in banner that alternates between a pulsing button and an expanded location
 * line, and shows or hides itself by polling. While the view is attached, a timer checks every 10
 * ms whether native code allows display and a custom location is set. On a change, it either shows
 * and expands the view, or hides it and stops the pulse and any pending collapse. Expanding arms a
 * three-second one-shot timer that collapses back to the button and restarts the pulse.
 * WorldTravellerManager feeds new locations in through setLocation.
 */
package com.fenvovo.nightsky;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class WorldTravellerNowView extends FrameLayout {

	/**
	 * Set by the last view constructed; WorldTravellerManager reaches the view through it.
	 */
	private static WorldTravellerNowView instance			= null;

	private Timer						updateTimer			= null;
	private Timer						collapseTimer		= null;
	/**
	 * Last display state the poll acted on; it is seeded from the inflated visibility so the first
	 * poll reacts only to a real change.
	 */
	private boolean						isDisplayed			= true;

	private ObjectAnimator				animator			= null;

	public WorldTravellerNowView(final Context context) {
		super(context);

		initComponent(context);
	}

	public WorldTravellerNowView(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		initComponent(context);
	}

	private void initComponent(final Context context) {
		instance = this;

		this.addView(LayoutInflater.from(context).inflate(R.layout.world_traveller_now_view, null, false));
		
		isDisplayed = (getVisibility() == View.VISIBLE);

		findViewById(R.id.now_traveller_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				expand();
			}
		});

		findViewById(R.id.now_home_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				WorldTravellerManager.getInstance().useCurrentLocation();
			}
		});

		animateNowButton();
	}

	public void animateNowButton() {
		// Cancelling first keeps a single pulse animation running at a time.
		if (animator != null) {
			animator.cancel();
		}

		// Alpha goes from 1 to 0.2 and back to 1 over 2000 ms, linearly, repeating until
		// cancelled.
		PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 1.0f, 0.2f, 1.0f);

		animator = ObjectAnimator.ofPropertyValuesHolder(findViewById(R.id.now_traveller_button), alpha);
		animator.setDuration(2000);
		animator.setRepeatMode(ObjectAnimator.RESTART);
		animator.setRepeatCount(ObjectAnimator.INFINITE);
		animator.setInterpolator(new LinearInterpolator());
		animator.start();
	}

	public static WorldTravellerNowView getInstance() {
		return instance;
	}

	/**
	 * Stops the pulse and shows the collapsed button with the new address formatted into
	 * travelling_in; the location must be non-null.
	 */
	public void setLocation(final WorldTravellerLocation location) {
		if (animator != null) {
			animator.cancel();
		}

		animator = null;

		((TextView) findViewById(R.id.now_travelling_in)).setText(String.format(
				getResources().getString(R.string.travelling_in), location.getAddress()));

		findViewById(R.id.now_traveller_button_holder).setVisibility(View.VISIBLE);
		findViewById(R.id.now_location_view).setVisibility(View.GONE);
	}

	public void expand() {
		findViewById(R.id.now_traveller_button_holder).setVisibility(View.GONE);
		findViewById(R.id.now_location_view).setVisibility(View.VISIBLE);

		// One-shot timer: after 3 seconds collapses back to the button and restarts the pulse,
		// unless a later expand, hiding or detaching has cancelled it.
		cancelCollapse();

		final Timer timer = new Timer("WorldTravellerNowView.expand()");
		collapseTimer = timer;
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Stops the one-shot timer's thread once it has fired.
				timer.cancel();

				((Activity) getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A collapse cancelled or replaced after this task was posted finds
						// collapseTimer changed and does nothing.
						if (collapseTimer != timer) {
							return;
						}

						collapseTimer = null;

						findViewById(R.id.now_traveller_button_holder).setVisibility(View.VISIBLE);
						findViewById(R.id.now_location_view).setVisibility(View.GONE);

						animateNowButton();
					}
				});
			}
		}, 3000);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Update info
		updateTimer = new Timer("WorldTravellerNowView.onAttachedToWindow()");
		updateTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the timer thread every 10 ms; UI changes are posted to the activity,
				// which this cast requires the context to be.
				if (isDisplayed != shouldDisplay()) {
					isDisplayed = shouldDisplay();

					((Activity) getContext()).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Expanding before showing means the view appears with the location
							// line open and a collapse already scheduled.
							if (isDisplayed) {
								expand();
							}

							setVisibility(isDisplayed ? View.VISIBLE : View.GONE);

							if (isDisplayed == false) {
								if (animator != null) {
									animator.cancel();
								}
								
								animator = null;

								cancelCollapse();
							}
						}
					});
				}
			}
		}, 0, 10);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// updateTimer is created in onAttachedToWindow, so it is non-null here when detach follows
		// attach.
		updateTimer.cancel();

		if (animator != null) {
			animator.cancel();
		}

		animator = null;

		cancelCollapse();
	}

	// Helper Methods
	private void cancelCollapse() {
		// Works with no collapse pending; clearing the field also makes any already-posted
		// collapse Runnable return early.
		if (collapseTimer != null) {
			collapseTimer.cancel();
		}

		collapseTimer = null;
	}

	private boolean shouldDisplay() {
		// Both the native flag and a custom location in WorldTravellerManager are required.
		return (internalShouldDisplay() && (WorldTravellerManager.getInstance().getCustomLocation() != null));
	}

	// Native Methods
	private static native boolean internalShouldDisplay();
}
