/*
 * Shows a tutorial video inside the settings pages. On construction it inflates its layout and
 * asks VimeoLoader for a stream address. When the address arrives, the UI thread sets up a
 * VideoView with a MediaController and starts it, then runs a timer that pauses the app's
 * SoundManager audio while the video plays and resumes it when the video stops. If the address
 * cannot be loaded, an alert is shown instead. Detaching the page cancels the timer and, if the
 * video has stopped, resumes the sound.
 */
package com.fenvovo.nightsky.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.fenvovo.nightsky.R;
import com.fenvovo.nightsky.SoundManager;
import com.fenvovo.nightsky.VimeoLoader;

import java.util.Timer;
import java.util.TimerTask;

public class SettingsTutorialView extends SettingsPageView {
	private Timer updateTimer = null;
	/**
	 * True while this page holds the app sound paused; both the timer thread and
	 * onDetachedFromWindow read and write it.
	 */
	private boolean isPreviouslyPlayed = false;
	private VideoView videoView = null;
	private boolean detached = false;

	public SettingsTutorialView(final Context context) {
		super(context);
		initComponent(context);
	}

	public SettingsTutorialView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initComponent(context);
	}

	private void initComponent(final Context context) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		final View parentView = inflater.inflate(R.layout.settings_tutorial_view, null, false);
		addView(parentView);
		VimeoLoader.getInstance().loadVideo("108376727", new VimeoLoader.VideoURLListener() {
			@Override
			public void onURLReceived(final String videoURL) {
				// View work is posted through runOnUiThread, so the context must be an Activity or
				// the cast throws ClassCastException.
				final Runnable runnable = new Runnable() {
					@Override
					public void run() {
						// The layout is already added by this point, so video_view is found among
						// this page's children.
						videoView = (VideoView)findViewById(R.id.video_view);
						final MediaController mediaController = new MediaController(getContext());
						mediaController.setMediaPlayer(videoView);
						videoView.setMediaController(mediaController);
						videoView.setVisibility(View.VISIBLE);
						videoView.setVideoURI(Uri.parse(videoURL));
						videoView.start();
						// A page left before the address arrived starts no timer.
						if (detached) {
							return;
						}
						updateTimer = new Timer("SettingsTutorialView.updateVideo()");
						// Pauses the app sound while the video plays and resumes it when the video stops
						final TimerTask updateTimerTask = new TimerTask() {
							@Override
							public void run() {
								try {
									// Acts only on a change of state: on the first tick that finds
									// the video playing, the flag goes from false to true and the
									// sound pauses once; later playing ticks do nothing, and the
									// first stopped tick resumes the sound and clears the flag.
									if (!isPreviouslyPlayed && videoView.isPlaying()) {
										isPreviouslyPlayed = true;
										SoundManager.getInstance().pausePlayback();
									} else if (isPreviouslyPlayed && !videoView.isPlaying()) {
										isPreviouslyPlayed = false;
										SoundManager.getInstance().resumePlayback();
									}
								} catch (Exception e) {
									// A failed check is only logged, so the timer keeps running.
									Log.e("SettingsTutorialView", "Unable to change video state: " + e.getMessage());
								}
							}
						};
						// The first check runs at once, then every 10 ms on the timer's own
						// thread.
						updateTimer.schedule(updateTimerTask, 0l, 10l);
					}
				};
				((Activity)getContext()).runOnUiThread(runnable);
			}
			@Override
			public void onError() {
				// No alert is shown once the activity is finishing.
				if (!((Activity)getContext()).isFinishing()) {
					((Activity)getContext()).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			                builder.setTitle(R.string.app_name);
			                builder.setMessage(R.string.video_tutorial_error);
		                	builder.setNeutralButton("Ok", null);
		                	final AlertDialog dialog = builder.create();
		                	dialog.show();
						}
					});
				}
			}
		});
	}

	@Override
	public String getPageTitle() {
		return getResources().getString(R.string.settings_tutorial_title);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		detached = true;
		// The timer is still null if the address never arrived or came only after detaching.
		if (updateTimer != null) {
			updateTimer.cancel();
		}
		// The sound is resumed here only if this page paused it and the video is no longer
		// playing.
		if (isPreviouslyPlayed && !videoView.isPlaying()) {
			isPreviouslyPlayed = false;
			SoundManager.getInstance().resumePlayback();
		}
	}
}
