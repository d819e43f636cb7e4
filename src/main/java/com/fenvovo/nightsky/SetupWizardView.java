/*
 * Runs a horizontally scrolled, multi-page setup wizard inside a FrameLayout, with a half-speed
 * parallax background, snap-to-page scrolling and page dots. Pro users get two extra pages.
 * Animations and a 10 ms update timer start on the first pre-draw, once view widths are known. The
 * update timer drives the conditions graph and the solar-system view. The end of the welcome fade
 * loads a tutorial video, and a second 10 ms timer pauses and resumes app sound as the video plays
 * and stops. The Start button or detaching the view sets closed and cancels both timers, and
 * loadVideo reads closed before starting the video timer.
 */
package com.fenvovo.nightsky;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SetupWizardView extends FrameLayout {

	// UI updates
	private Timer updateTimer = null;
	/**
	 * Wall-clock time of the previous update tick; each tick measures its delta against it and
	 * then replaces it.
	 */
	private long lastUpdateTime = 0;
	/**
	 * Seconds added up by the update timer since the animations started; updateConditionsGraph
	 * folds it into a 10-second cycle.
	 */
	private float animationTime = 0;

	// Video
	private Timer videoUpdateTimer = null;
	/**
	 * True from when the video timer sees the video playing and pauses app sound until it sees
	 * playback stopped or the view detaches, so each pause and resume happens once per transition.
	 */
	private boolean isPreviouslyPlayed = false;
	/**
	 * Stays null until a video address arrives, so the scroll code checks it before each use.
	 */
	private VideoView videoView = null;
	/**
	 * Set when the player is prepared; until then a tap on play also shows the loading indicator.
	 */
	private boolean videoCanStart = false;
	private boolean closed = false;

	public SetupWizardView(Context context) {
		super(context);
		initComponent(context);
	}

	public SetupWizardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initComponent(context);
	}

	/**
	 * Builds the wizard in order: inflate, hide Pro-only pages, size the strips, wire scrolling
	 * and buttons, then defer animations and the timer to the first pre-draw.
	 */
	private void initComponent(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		final View initialView = inflater.inflate(R.layout.setup_wizard_view, null, false);
		addView(initialView);

		// Hide Pro view's page
		if (!VersionManager.isPro(context)) {
			// Without Pro, the third and fourth page views are removed from the scrolled content.
			findViewById(R.id.setup_wizard_page3_view).setVisibility(View.GONE);
			findViewById(R.id.setup_wizard_page4_view).setVisibility(View.GONE);

			// Page dots
			findViewById(R.id.setup_wizard_page7_dot).setVisibility(View.GONE);
			findViewById(R.id.setup_wizard_page8_dot).setVisibility(View.GONE);
		}

		final int page_count = (VersionManager.isPro(context) ? 9 : 7);
		final int pages = page_count - 1;
		// The context must be an Activity or this cast throws; the display width is taken as the
		// width of one page.
		final int pageWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
		// Pro gives pages 8, so the background is (4+1)*w = 5w and the content 8w; non-Pro gives
		// pages 6, so 4w and 6w.
		final int backgroundWidth = (pages / 2 + 1) * pageWidth;
		final int contentWidth = pages * pageWidth;

		// Content dimensions
		findViewById(R.id.setup_wizard_page9_dot).setVisibility(View.GONE); // hide the last page
		findViewById(R.id.setup_wizard_background).setLayoutParams(new FrameLayout.LayoutParams(backgroundWidth, ViewGroup.LayoutParams.MATCH_PARENT));
		findViewById(R.id.setup_wizard_content).setLayoutParams(new FrameLayout.LayoutParams(contentWidth, ViewGroup.LayoutParams.MATCH_PARENT));

		// Move across pages functionality
		final ResponsiveHorizontalScrollView scrollView = (ResponsiveHorizontalScrollView) findViewById(R.id.setup_wizard_pages_container);
		// Scroll callbacks keep the background parallax, the snap position, the video state and
		// the active dot in step.
		scrollView.setDelegate(new ResponsiveHorizontalScrollView.ResponsiveHorizontalScrollViewDelegate() {

			@Override
			public void onScrollStarted() {

			}

			@Override
			public void onScrollChanged(int x) {
				// The background moves at half the scroll speed, e.g. x=1000 shifts it 500;
				// negative overscroll is clamped to 0.
				int offset = (x / 2);
				findViewById(R.id.setup_wizard_background).setTranslationX(offset < 0 ? 0 : offset);
			}

			@Override
			public void onScrollFinished() {
				// Adding half a page rounds to the nearest page, e.g. w=1080 and scrollX=1700
				// gives 2240/1080 = 2.
				int pageIndex = ((findViewById(R.id.setup_wizard_pages_container).getScrollX() + pageWidth / 2) / pageWidth);

				// Video
				if (pageIndex != pages - 2 && videoView != null && videoView.isPlaying()) {
					videoView.pause();
				}
				if (pageIndex == pages - 2 && videoView != null && videoView.getVisibility() != View.VISIBLE) {
					videoView.setVisibility(View.VISIBLE);
				}

				// Snaps to the chosen page; the parallax offset is then recomputed from the
				// snapped position, not from the last drag value.
				findViewById(R.id.setup_wizard_pages_container).scrollTo(pageIndex * pageWidth, 0);

				int offset = (findViewById(R.id.setup_wizard_pages_container).getScrollX() / 2);
				findViewById(R.id.setup_wizard_background).setTranslationX(offset < 0 ? 0 : offset);
				activatePageDot(pageIndex);
			}

		});

		// Facebook
		findViewById(R.id.setup_wizard_like).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/ExampleStudio"));
				getContext().startActivity(browserIntent);
			}
		});

		// Twitter
		findViewById(R.id.setup_wizard_follow).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/ExampleStudio"));
				getContext().startActivity(browserIntent);
			}
		});

		// Start button
		findViewById(R.id.setup_wizard_start).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both timers are cancelled so no further ticks touch the hidden wizard, and a
				// video timer is not started after this. The closed flag is saved so it can be
				// checked later.
				closed = true;
				// Tells the main activity to resume its rendering while the wizard is hidden.
				MainActivity.getInstance().resumeRendering();
				if (updateTimer != null) {
					updateTimer.cancel();
				}
				if (videoUpdateTimer != null) {
					videoUpdateTimer.cancel();
				}
				AppSettings settings = AppSettings.getInstance();
				settings.setSetupWizardClosed(true);
				setVisibility(View.GONE);
			}
		});

		// Start animations once the layout has been measured
		findViewById(R.id.setup_wizard_background).getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// Removing the listener first makes this block run only once, and not on every
				// frame.
				findViewById(R.id.setup_wizard_background).getViewTreeObserver().removeOnPreDrawListener(this);

				// Run animations
				animateWelcomeScreen();
				// The page animations read view widths, which are only non-zero now that layout
				// has run.
				animateSkyViewScreen();
				animateLightSpectrumPage();
				animateTimeMachinePage();

				// Start update timer
				lastUpdateTime = System.currentTimeMillis();
				updateTimer = new Timer("SetupWizardView.updateWizard()");
				// TimerTask runs on the timer's own thread, every 10 ms with no delay, so view
				// work is posted to the UI thread.
				updateTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						long currentTime = System.currentTimeMillis();
						// Milliseconds become seconds, e.g. a 12 ms gap gives 0.012.
						final float delta = (currentTime - lastUpdateTime) / 1000f;
						lastUpdateTime = currentTime;

						animationTime += delta;
						((Activity) getContext()).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The graph is rebuilt every tick from animationTime; the solar
								// system advances by this tick's delta.
								updateConditionsGraph();
								((SolarSystemAnimationView) findViewById(R.id.setup_wizard_solar_system)).update(delta);
							}

						});
					};
				}, 0, 10);

				// Returning true lets the current frame draw.
				return true;
			}
		});
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The screen went without the Start button: the timers end with it, and the app sound
		// the video had paused plays again.
		closed = true;
		if (updateTimer != null) {
			updateTimer.cancel();
		}
		if (videoUpdateTimer != null) {
			videoUpdateTimer.cancel();
		}
		// App sound is resumed only if the video timer had paused it, and the flag is cleared so
		// this is not repeated.
		if (isPreviouslyPlayed) {
			isPreviouslyPlayed = false;
			SoundManager.getInstance().resumePlayback();
		}
	}

	private void activatePageDot(int pageIndex) {
		// All nine dots are resized, hidden ones included; resizing a GONE dot has no visible
		// effect.
		for (int i = 0; i < 9; i++) {
			ImageView dot = getPageDot(i);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) dot.getLayoutParams();
			// The active dot is 30 dp wide and the others 9 dp, converted to pixels.
			layoutParams.width = Utilities.convertToPixels(i == pageIndex ? 30 : 9, getContext());
			dot.setLayoutParams(layoutParams);
		}
	}

	private void loadVideo() {
		// The loader is given a fixed id; each callback posts its work through runOnUiThread
		// before touching views.
		VimeoLoader.getInstance().loadVideo("108376727", new VimeoLoader.VideoURLListener() {
			@Override
			public void onURLReceived(final String videoURL) {
				((Activity) getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						findViewById(R.id.setup_wizard_tutorial_loading).setVisibility(View.GONE);
						videoView = (VideoView) findViewById(R.id.setup_wizard_tutorial);
						MediaController mediaController = new MediaController(getContext());
						mediaController.setMediaPlayer(videoView);
						videoView.setMediaController(mediaController);
						videoView.setVideoURI(Uri.parse(videoURL));
						// Preparation can finish before or after the play tap, so it clears the
						// loading indicator either way.
						videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								videoCanStart = true;
								findViewById(R.id.setup_wizard_tutorial_loading).setVisibility(View.GONE);
							}
						});
						findViewById(R.id.setup_wizard_tutorial_play).setVisibility(View.VISIBLE);
						findViewById(R.id.setup_wizard_tutorial_play).setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								v.setVisibility(View.GONE);

								// Before preparation the indicator shows, and VideoView holds the
								// start request until the player is prepared.
								if (!videoCanStart) {
									findViewById(R.id.setup_wizard_tutorial_loading).setVisibility(View.VISIBLE);
								}

								videoView.start();
							}
						});

						// Start the timer, unless the wizard closed before the address arrived
						if (closed) {
							return;
						}
						videoUpdateTimer = new Timer("SetupWizardView.updateVideo()");
						// Polls playback every 10 ms and compares it with isPreviouslyPlayed to
						// find start and stop transitions.
						videoUpdateTimer.schedule(new TimerTask() {
							@Override
							public void run() {
								// Any exception from the player or the sound manager is logged, so
								// one failed tick does not end the timer task.
								try {
									// Stop player if video started
									if (!isPreviouslyPlayed && videoView.isPlaying()) {
										isPreviouslyPlayed = true;
										SoundManager.getInstance().pausePlayback();
									}
									// Resume player if video closed
									else if (isPreviouslyPlayed && !videoView.isPlaying()) {
										isPreviouslyPlayed = false;
										SoundManager.getInstance().resumePlayback();
									}
								}
								catch (Exception e) {
									Log.e("SetupWizard", "Unable to update video state: " + e.getMessage());
								}
							}
						}, 0, 10);
					}
				});
			}

			@Override
			public void onError() {
				((Activity) getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// On a load failure a dialog with the app name and a fixed error message
						// is shown; its button only dismisses it.
						AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
						builder.setTitle(R.string.app_name);
						builder.setMessage(R.string.video_tutorial_error);
						builder.setNeutralButton("Ok", null);
						builder.create().show();
					}
				});
			}
		});
	}

	private ImageView getPageDot(int index) {
		// Maps indexes 0 to 8 onto the nine dot views; any other index yields null.
		return index == 0 ? (ImageView) findViewById(R.id.setup_wizard_page1_dot) : index == 1 ? (ImageView) findViewById(R.id.setup_wizard_page2_dot)
				: index == 2 ? (ImageView) findViewById(R.id.setup_wizard_page3_dot) : index == 3 ? (ImageView) findViewById(R.id.setup_wizard_page4_dot)
						: index == 4 ? (ImageView) findViewById(R.id.setup_wizard_page5_dot) : index == 5 ? (ImageView) findViewById(R.id.setup_wizard_page6_dot)
								: index == 6 ? (ImageView) findViewById(R.id.setup_wizard_page7_dot) : index == 7 ? (ImageView) findViewById(R.id.setup_wizard_page8_dot)
										: index == 8 ? (ImageView) findViewById(R.id.setup_wizard_page9_dot) : null;
	}

	// Page animations
	private void animateWelcomeScreen() {
		// Fades from transparent to opaque, fast at first and slowing at the end, over 3 seconds.
		Animation animation = new AlphaAnimation(0, 1);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setDuration(3000);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation a) {

			}

			@Override
			public void onAnimationRepeat(Animation a) {

			}

			@Override
			public void onAnimationEnd(Animation a) {
				// The video is requested only after the fade ends, which keeps loading off the
				// opening frames.
				loadVideo();
			}
		});
		// One Animation object is attached to both the background and the logo, so they fade
		// together.
		findViewById(R.id.setup_wizard_background).setAnimation(animation);
		findViewById(R.id.setup_wizard_logo).setAnimation(animation);
	}

	/**
	 * Loops a 20-second sway of the hands and the constellation. The hands offset is 40% of the
	 * page width minus half the hands' width, e.g. 1080 and 200 give 432-100 = 332 px.
	 */
	private void animateSkyViewScreen() {
		// page
		final int pageWidth = findViewById(R.id.setup_wizard_page_view).getWidth();
		// hands
		final int handsOffset = (int) (pageWidth * 0.4) - findViewById(R.id.setup_wizard_page1_hands).getWidth() / 2;
		// constellations
		final int constellationOffset = Utilities.convertToPixels(10, getContext());

		// move the hands left, right and back
		Animation animation1 = new TranslateAnimation(0, -handsOffset, 0, 0);
		// The three steps are timed back to back by start offsets: 0–5 s, 5–15 s and 15–20 s.
		animation1.setInterpolator(new LinearInterpolator());
		animation1.setDuration(5000);

		Animation animation2 = new TranslateAnimation(-handsOffset, handsOffset, 0, 0);
		animation2.setInterpolator(new LinearInterpolator());
		animation2.setDuration(10000);
		animation2.setStartOffset(5000);

		Animation animation3 = new TranslateAnimation(handsOffset, 0, 0, 0);
		animation3.setInterpolator(new LinearInterpolator());
		animation3.setDuration(5000);
		animation3.setStartOffset(15000);

		// Passing false lets each child keep its own linear interpolator instead of sharing the
		// set's.
		AnimationSet animationSet = new AnimationSet(false);
		animationSet.addAnimation(animation1);
		animationSet.addAnimation(animation2);
		animationSet.addAnimation(animation3);
		animationSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation a) {

			}

			@Override
			public void onAnimationRepeat(Animation a) {

			}

			@Override
			public void onAnimationEnd(Animation a) {
				// Calling the method again rebuilds both sets, so the constellation, which has no
				// listener of its own, loops with the hands.
				animateSkyViewScreen();
			}
		});

		findViewById(R.id.setup_wizard_page1_hands).setAnimation(animationSet);

		// move the constellation right, left and back
		Animation animation4 = new TranslateAnimation(0, constellationOffset, 0, 0);
		animation4.setInterpolator(new LinearInterpolator());
		animation4.setDuration(5000);

		Animation animation5 = new TranslateAnimation(constellationOffset, -constellationOffset, 0, 0);
		animation5.setInterpolator(new LinearInterpolator());
		animation5.setDuration(10000);
		animation5.setStartOffset(5000);

		Animation animation6 = new TranslateAnimation(-constellationOffset, 0, 0, 0);
		animation6.setInterpolator(new LinearInterpolator());
		animation6.setDuration(5000);
		animation6.setStartOffset(15000);

		AnimationSet animationSet2 = new AnimationSet(false);
		animationSet2.addAnimation(animation4);
		animationSet2.addAnimation(animation5);
		animationSet2.addAnimation(animation6);

		findViewById(R.id.setup_wizard_page1_constellation).setAnimation(animationSet2);
	}

	private void animateLightSpectrumPage() {
		// The hands sway by 45% of the line's width, e.g. a 600 px line gives 270 px each way.
		final int handsOffset = (int) (findViewById(R.id.setup_wizard_page2_line).getWidth() * 0.45);

		// move the hands left, right and back
		Animation animation1 = new TranslateAnimation(0, -handsOffset, 0, 0);
		animation1.setInterpolator(new LinearInterpolator());
		animation1.setDuration(5000);

		Animation animation2 = new TranslateAnimation(-handsOffset, handsOffset, 0, 0);
		animation2.setInterpolator(new LinearInterpolator());
		animation2.setDuration(10000);
		animation2.setStartOffset(5000);

		Animation animation3 = new TranslateAnimation(handsOffset, 0, 0, 0);
		animation3.setInterpolator(new LinearInterpolator());
		animation3.setDuration(5000);
		animation3.setStartOffset(15000);

		AnimationSet animationSet = new AnimationSet(false);
		animationSet.addAnimation(animation1);
		animationSet.addAnimation(animation2);
		animationSet.addAnimation(animation3);
		animationSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation a) {

			}

			@Override
			public void onAnimationRepeat(Animation a) {

			}

			@Override
			public void onAnimationEnd(Animation a) {
				// Restarting on end makes the 20-second sway repeat while the view exists.
				animateLightSpectrumPage();
			}
		});

		findViewById(R.id.setup_wizard_page2_hands).setAnimation(animationSet);
	}

	private void animateTimeMachinePage() {
		// Same 45% sway as the light-spectrum page, applied to the single hand on this page.
		final int handsOffset = (int) (findViewById(R.id.setup_wizard_page3_line).getWidth() * 0.45);

		// move the hand left, right and back
		Animation animation1 = new TranslateAnimation(0, -handsOffset, 0, 0);
		animation1.setInterpolator(new LinearInterpolator());
		animation1.setDuration(5000);

		Animation animation2 = new TranslateAnimation(-handsOffset, handsOffset, 0, 0);
		animation2.setInterpolator(new LinearInterpolator());
		animation2.setDuration(10000);
		animation2.setStartOffset(5000);

		Animation animation3 = new TranslateAnimation(handsOffset, 0, 0, 0);
		animation3.setInterpolator(new LinearInterpolator());
		animation3.setDuration(5000);
		animation3.setStartOffset(15000);

		AnimationSet animationSet = new AnimationSet(false);
		animationSet.addAnimation(animation1);
		animationSet.addAnimation(animation2);
		animationSet.addAnimation(animation3);
		animationSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation a) {

			}

			@Override
			public void onAnimationRepeat(Animation a) {

			}

			@Override
			public void onAnimationEnd(Animation a) {
				animateTimeMachinePage();
			}
		});

		findViewById(R.id.setup_wizard_page3_hand).setAnimation(animationSet);
	}

	private void updateConditionsGraph() {
		// Folds time into a triangle wave: 0 to 5 rises, 5 to 10 falls back, e.g. 7.5 becomes 2.5.
		float normalizedValue = animationTime % 10;
		if (normalizedValue > 5) {
			normalizedValue = 10 - normalizedValue;
		}
		// Scaling gives 0 to 1, e.g. animationTime 13 gives 3, then 0.6.
		normalizedValue = normalizedValue / 5;

		ArrayList<String> series = new ArrayList<String>();
		series.add("22:00");
		series.add("00:00");
		series.add("02:00");
		series.add("04:00");
		series.add("06:00");

		ArrayList<Integer> values = new ArrayList<Integer>();
		// At 0.6 the values are 27, 94, 26, 82 and 57; each int cast truncates, so 13*0.6 = 7.8
		// adds 7.
		values.add(45 - (int) (30 * normalizedValue));
		values.add(87 + (int) (13 * normalizedValue));
		values.add(56 - (int) (50 * normalizedValue));
		values.add(70 + (int) (20 * normalizedValue));
		values.add(39 + (int) (30 * normalizedValue));

		((StargazingConditionsGraphView) findViewById(R.id.setup_wizard_conditions)).setData(series, values);
	}
}
