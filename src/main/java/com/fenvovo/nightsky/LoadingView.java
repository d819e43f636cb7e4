/*
 * Shows a loading screen that plays a logo animation from numbered PNG assets at about 24 frames
 * per second. Each UpdateTask runs on a Timer thread, moves to the UI thread, picks the frame from
 * elapsed time and reschedules itself until the last frame. At the last frame it shows the
 * progress bar and queues native resource loading on the GL thread. The static methods reach the
 * view through the static instance field and cast its context to Activity.
 */
package com.fenvovo.nightsky;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A view that includes the loading animation and hides as soon as
 * the resources are loaded.
 */
public class LoadingView extends FrameLayout{
	
	/**
	 * Holds the most recently constructed view; the static methods dereference it, so a view must
	 * exist before they run.
	 */
	private static LoadingView instance = null;
	
	/**
	 * Starts at the last frame and is recomputed from elapsed time on each tick.
	 */
	private int currentFrame = 102;
	
	private long initialTime = 0L;
	/**
	 * 1000f / 24f is 41.67, which the cast truncates to 41 ms per frame.
	 */
	private int animationDelay = (int)(1000f / 24f);
	
	
	

	public LoadingView(Context context) {
		super(context);
		instance = this;
		initComponent(context);
	}
	
	public LoadingView(Context context, AttributeSet attributeSet){
		super(context, attributeSet);
		instance = this;
		initComponent(context);
	}
	
	private void initComponent(Context context){

		View loadingLayoutVIew = LayoutInflater.from(context).inflate(R.layout.loading, null, false);
		addView(loadingLayoutVIew);
		
		// Draws the starting frame before the timer begins.
		updateFrame();
		
		initialTime = System.currentTimeMillis();
		Timer timer = new Timer("LoadingView.initComponent()");
		// This is a one-shot schedule; each task schedules the next one on the same timer.
		timer.schedule(new UpdateTask(context, timer), animationDelay);
	}
	
	
	private static void hideLoading(){
		final Timer timer = new Timer("LoadingView.hideLoading()");
		// Waits 500 ms, then activates the renderer, starts sound if enabled and hides the view.
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				// the timer's only task has run, so its thread ends
				timer.cancel();
				((Activity)instance.getContext()).runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Set and start renderer
						GLRenderer.getInstance().activate();
						if (AppSettings.getInstance().isSoundsEnabled()) {
							SoundManager.getInstance().startPlayback();
						}
						
						instance.setVisibility(View.GONE);
						
						// Rendering is paused while the setup wizard covers the base layout.
						if(!AppSettings.getInstance().isSetupWizardClosed()){
							MainActivity.getInstance().pauseRendering();
							((FrameLayout)MainActivity.getInstance().findViewById(R.id.base_layout)).addView(
									new SetupWizardView(instance.getContext()), 
									new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
						}
					}
				});
			}
		}, 500);
	}
	
	private void updateFrame(){
		try {
			// Frame 7, for example, opens "loading/Logo7.png"; on failure the error is only logged
			// and the previous image stays.
			InputStream frame = getContext().getAssets().open("loading/Logo" + currentFrame + ".png");
			((ImageView)findViewById(R.id.loading_logo)).setImageBitmap(BitmapFactory.decodeStream(frame));
			frame.close();
		} catch (Exception e){
			Log.e("NightSky", "Unable to decode loading animation frame #" + currentFrame);
		}
	}
	
	/**
	 * The ProgressBar must be updated on the UI thread, so the change is posted there.
	 */
	private static void updateProgress(final int progress){
		((Activity)instance.getContext()).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				((ProgressBar)instance.findViewById(R.id.loading_bar)).setProgress(progress);
				
			}
		});
	}
	
	private static native void jniLoadResources();
	
	
	private class UpdateTask extends TimerTask{
		
		private Context context = null;
		private Timer timer = null;
		
		public UpdateTask(Context context, Timer timer){
			this.context = context;
			this.timer = timer;
		}

		@Override
		public void run() {
			((Activity)context).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Using elapsed time instead of a counter lets late ticks skip frames: 500 ms
					// elapsed divided by 41 gives frame 12.
					currentFrame = (int)((System.currentTimeMillis() - initialTime) / animationDelay);
					if(currentFrame > 102) currentFrame = 102; // Clamp to the last frame
					updateFrame();
					
					// At the last frame the timer stops, the bar becomes fully opaque and
					// jniLoadResources runs on the GL thread.
					if(currentFrame == 102){
						timer.cancel();
						LoadingView.this.findViewById(R.id.loading_bar).setAlpha(1f);
						ApplicationGLSurface.getInstance().queueEvent(new Runnable() {
							
							@Override
							public void run() {
								jniLoadResources();
							}
						});
					} else {
						// A TimerTask can be scheduled only once, so each tick creates a new task.
						timer.schedule(new UpdateTask(context, timer), animationDelay);
					}
				}
			});
		}
		
	}

}
