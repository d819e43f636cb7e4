/*
 * Builds a full-screen upgrade promo that starts hidden. It holds a horizontal strip of
 * fixed-width feature pages and a row of dot indicators, one dot per page. show() makes it visible
 * and starts a timer that advances one page every four seconds, wrapping to the first page. A user
 * scroll cancels that timer; when the scroll ends, the strip snaps to the nearest page, the dots
 * follow, and the timer starts again. hide() is called on a backdrop tap and after the store
 * button; it hides the view and stops the timer. The page count and the dots list grow together in
 * createPage, and both feed the swap and dot logic.
 */
package com.fenvovo.nightsky;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class UpgradeView extends FrameLayout {

	/**
	 * Each new view overwrites this, so getInstance returns the most recently built one.
	 */
	private static UpgradeView instance = null;

	/**
	 * Auto-advance timer, set by show or a finished scroll and cleared by hide or a scroll start.
	 */
	private Timer			swapTimer	= null;
	/**
	 * Number of pages added so far; prepareSwap wraps to page 0 when it reaches this count.
	 */
	private int				pages		= 0;

	private ArrayList<ImageView> dots = new ArrayList<ImageView>();

	public UpgradeView(final Context context) {
		super(context);

		initComponent(context);
	}

	public UpgradeView(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		initComponent(context);
	}

	public static UpgradeView getInstance() {
		return instance;
	}

	private void initComponent(final Context context) {
		instance = this;

		this.addView(LayoutInflater.from(context).inflate(R.layout.upgrade_view, null, false),
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT));

		setVisibility(View.GONE);

		findViewById(R.id.upgrade_view_overlay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				hide();
			}
		});

		// Returning true marks every touch on the form as consumed, so it is not dispatched
		// further.
		findViewById(R.id.upgrade_view_form).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				return true;
			}
		});

		createPage(R.drawable.upgrade_deep_space, R.string.upgrade_deep_space);
		createPage(R.drawable.upgrade_time_machine, R.string.upgrade_time_machine);
		createPage(R.drawable.upgrade_light_spectrum, R.string.upgrade_light_spectrum);
		createPage(R.drawable.upgrade_solar_system, R.string.upgrade_solar_system);
		createPage(R.drawable.upgrade_community, R.string.upgrade_community);
		createPage(R.drawable.upgrade_info_pack, R.string.upgrade_info_pack);

		// Lite builds get five more pages, eleven in all instead of six.
		if (VersionManager.isLite(context)) {
			createPage(R.drawable.upgrade_satellites, R.string.upgrade_satellites);
			createPage(R.drawable.upgrade_red_vision, R.string.upgrade_red_vision);
			createPage(R.drawable.upgrade_constellations, R.string.upgrade_customize);

			createPage(R.drawable.upgrade_no_ads, R.string.upgrade_no_ads);

			createPage(R.drawable.upgrade_ar, R.string.upgrade_ar);
		}

		((ResponsiveHorizontalScrollView) findViewById(R.id.upgrade_view_scroll))
				.setDelegate(new ResponsiveHorizontalScrollView.ResponsiveHorizontalScrollViewDelegate() {
					@Override
					public void onScrollStarted() {
						// The user is dragging, so the automatic swap stops until onScrollFinished
						// restarts it.
						if (swapTimer != null) {
							swapTimer.cancel();
							swapTimer = null;
						}
					}

					@Override
					public void onScrollFinished() {
						// Snap page
						final int pageWidth = Utilities.convertToPixels(300, context);

						// Rounds to the nearest page: with a 600 px page and scrollX 1000, (1000 +
						// 300) / 600 = 2, so the strip snaps to 1200.
						int page = (findViewById(R.id.upgrade_view_scroll).getScrollX() + pageWidth / 2) / pageWidth;

						findViewById(R.id.upgrade_view_scroll).setScrollX(page * pageWidth);

						// Update dots
						updatePageDots(page);

						// Prepare swap
						prepareSwap();
					}

					@Override
					public void onScrollChanged(final int offset) {

					}
				});

		// Opens a chooser for the store listing URI, then hides the promo.
		findViewById(R.id.upgrade_view_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				context.startActivity(Intent.createChooser(
						new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.fenvovo.nightskypro")),
						"Select app"));

				hide();
			}
		});
	}

	/**
	 * Cancels any running timer before making a new one, so repeated calls never leave two swap
	 * timers running.
	 */
	private void prepareSwap() {
		if (swapTimer != null) {
			swapTimer.cancel();
		}

		swapTimer = new Timer("UpgradeView.prepareSwap()");

		// The first swap fires after 4000 ms, then one fires every 4000 ms.
		swapTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				final int pageWidth = Utilities.convertToPixels(300, getContext());
				// The page is floored rather than rounded; after a snap, scrollX is an exact
				// multiple of the width, so both agree. The last page wraps: with 6 pages, page 5
				// becomes 6 and then 0.
				int page = (findViewById(R.id.upgrade_view_scroll).getScrollX()) / pageWidth;
				page++;

				if (page >= pages) {
					page = 0;
				}
				
				// The page is copied to a final so the Runnable can capture it. View changes are
				// posted to the UI thread because this task runs on the Timer's thread, and the
				// cast needs the view's context to be an Activity.
				final int fPage = page;

				((Activity) getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {

						findViewById(R.id.upgrade_view_scroll).setScrollX(fPage * pageWidth);

						// Update dots
						updatePageDots(fPage);
					}
				});
			}
		}, 4000, 4000);
	}

	public void show() {
		this.setVisibility(View.VISIBLE);

		prepareSwap();
	}

	public void hide() {
		this.setVisibility(View.GONE);

		if (swapTimer != null) {
			swapTimer.cancel();
			swapTimer = null;
		}
	}

	private void updatePageDots(final int index) {
		for (int i = 0; i < dots.size(); i++) {
			final ImageView dot = dots.get(i);
			final LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) dot.getLayoutParams();

			// The selected dot is 30 wide and every other dot 9, matching the widths createPage
			// gives at first.
			layout.width = Utilities.convertToPixels((i == index) ? 30 : 9, getContext());
			dot.setLayoutParams(layout);
		}
	}

	/**
	 * Appends one page 300 wide and one dot; the first dot added, while pages is still 0, starts
	 * wide so page 0 shows as selected.
	 */
	private void createPage(final int iconID, final int textID) {
		((LinearLayout) findViewById(R.id.upgrade_view_container))
				.addView(new UpgradeItemView(getContext(), iconID, textID), new FrameLayout.LayoutParams(
						Utilities.convertToPixels(300, getContext()), FrameLayout.LayoutParams.MATCH_PARENT));

		final ImageView dotView = new ImageView(getContext());
		dotView.setScaleType(ImageView.ScaleType.FIT_XY);
		dotView.setImageResource(R.drawable.setup_wizard_page_dot);

		final LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(Utilities.convertToPixels(
				pages == 0 ? 30 : 9, getContext()), Utilities.convertToPixels(9, getContext()));

		layout.setMargins(Utilities.convertToPixels(2, getContext()), 0, Utilities.convertToPixels(2, getContext()), 0);

		((LinearLayout) findViewById(R.id.upgrade_view_dots)).addView(dotView, layout);

		dots.add(dotView);

		// Incremented last so the ternary above still sees the index of the page being added.
		pages++;
	}
}
