/*
 * Shows one background music track as a row with its name, an enabled check button, a play button
 * and a seek bar. setTrack binds the SoundManager.Track; the check button toggles and saves the
 * track, the play button switches playback to it, and dragging the bar rewinds it. While the row
 * is attached, a timer posts to the UI thread every 10 ms to redraw the play icon from the track's
 * state and, unless the user is dragging, move the bar to the track's progress. Two flags keep the
 * bar and the track from feeding back into each other.
 */
package com.fenvovo.nightsky.settings;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenvovo.nightsky.R;
import com.fenvovo.nightsky.SoundManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Custom view for background music setup.
 * This view is capable for music selection and displaing status.
 * 
 */
public class SettingsMusicTrackView extends FrameLayout {
    
    //*********************************************
    // Constructing & destructing
    //*********************************************
    
    public SettingsMusicTrackView(Context context, AttributeSet attrs) {
        
        super(context, attrs);
        initComponent(context);
    }
    
    public SettingsMusicTrackView(Context context) {
        
        super(context);
        initComponent(context);
    }

    /**
     * Binds a track immediately; the other two constructors leave the row without a track until
     * setTrack is called.
     */
    public SettingsMusicTrackView(Context context, SoundManager.Track track) {
        
        super(context);
        initComponent(context);
        setTrack(track);
    }
    
    private void initComponent(Context context) {
        
        //Inflate interface.
        LayoutInflater inflater = LayoutInflater.from(context);        
        View view = inflater.inflate(R.layout.music_track_view, null, false);        
        // Added with MATCH_PARENT width and WRAP_CONTENT height so the row spans its container and
        // is as tall as its content.
        addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        
        //Add click handlers.
        findViewById(R.id.track_check_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles whether the track is enabled, saves the tracks, then redraws the check
                // icon from the track's new state.
                if(itemTrack.isEnabled())
                    itemTrack.disable();
                else
                    itemTrack.enable();
                SoundManager.getInstance().saveTracks();
                findViewById(R.id.track_check_button).setBackgroundDrawable
                    (getResources().getDrawable(itemTrack.isEnabled() ? R.drawable.music_track_checked : R.drawable.music_track_unchecked));
            }
        });
        
        findViewById(R.id.track_play_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A track that is already playing is left alone; otherwise SoundManager is asked
                // to switch to it.
                if(itemTrack.isPlaying() == false)
                    SoundManager.getInstance().switchTrack(itemTrack);
            }
        });
        
        ((SeekBar)findViewById(R.id.track_progress)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Released when the drag ends, letting the timer move the bar again.
                progressBarLocked = false;
            }            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Set while the user drags, so the timer stops overwriting the bar under their
                // finger.
                progressBarLocked = true;
            }            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user-driven changes rewind the track; changes made by the timer are
                // filtered out through skipListener rather than the fromUser flag.
                if(skipListener == false)
                    itemTrack.rewind(progress);
            }
        });
    }

    //*********************************************
    // Update
    //*********************************************

    private SoundManager.Track itemTrack = null;

    private Timer updateTimer = null;

    /**
     * True while the seek bar is being dragged; read by the timer's update on the UI thread.
     */
    private boolean progressBarLocked = false;
    /**
     * True only around the timer's own setProgress call, telling onProgressChanged not to rewind
     * the track to the position just read from it.
     */
    private boolean skipListener = false;
    
    @Override
    protected void onAttachedToWindow() {
        
        super.onAttachedToWindow();
        
        //Create update timer which is updating items if something is changed.
        updateTimer = new Timer("SettingsMusicTrackView.onAttachedToWindow()");
        // A fresh timer is made on each attach because detach cancels the old one. Every tick
        // posts to the UI thread, so getContext must be an Activity.
        updateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                ((Activity)(getContext())).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int res = 0;
                            // The play button shows stopped, playing or paused, checked in that
                            // order; any exception during this update is logged and the next tick
                            // tries again.
                            if(itemTrack.isStopped()) res = R.drawable.music_track_stoped;
                            else if(itemTrack.isPlaying()) res = R.drawable.music_track_played;
                            else if(itemTrack.isPaused()) res = R.drawable.music_track_paused;
                            findViewById(R.id.track_play_button).setBackgroundDrawable
                                (getResources().getDrawable(res));
                            if(progressBarLocked == false) {
                                // Both flags are changed only on the UI thread, so the listener
                                // that setProgress calls synchronously sees skipListener already
                                // set.
                                skipListener = true;
                                ((SeekBar)findViewById(R.id.track_progress)).setProgress(itemTrack.getProgress());
                                skipListener = false;
                            }
                        } catch(Exception ex) {
                            Log.e("SettingsMusicTrackView", "Unable to update button: " + ex.getMessage());
                        }
                    }
                });
            }
        }, 0, 10);
    }
    
    @Override
    protected void onDetachedFromWindow() {
        
        super.onDetachedFromWindow();
        
        // Stops the per-tick posting once the row leaves the window.
        updateTimer.cancel();
    }
    
    //*********************************************
    // UI controls
    //*********************************************
    
    public void setTrack(SoundManager.Track track) {
        
        // Only the name and check icon are set here; the play icon and the progress are filled in
        // by the timer while the row is attached.
        itemTrack = track;
        
        ((TextView)findViewById(R.id.track_name)).setText(track.getName());
        findViewById(R.id.track_check_button).setBackgroundDrawable
            (getResources().getDrawable(track.isEnabled() ? R.drawable.music_track_checked : R.drawable.music_track_unchecked));
    }    
}
