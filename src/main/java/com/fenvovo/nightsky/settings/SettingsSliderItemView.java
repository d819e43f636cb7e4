/*
 * Wraps a SeekBar in a settings row with an icon at each end, and reports values shifted by a
 * minimum so the row can cover a range that does not start at zero. The SeekBar itself always
 * counts from zero: minimumValue is added to values going out and subtracted from values coming
 * in.
 */
package com.fenvovo.nightsky.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.fenvovo.nightsky.R;

public class SettingsSliderItemView extends FrameLayout {
    public interface SettingsSliderListener {
        void onSliderChanged(SettingsSliderItemView slider, int value);
    }

    private SettingsSliderListener listener = null;

    /**
     * Offset between the public value and the SeekBar position; only setRange changes it.
     */
    private int minimumValue = 0;

    public SettingsSliderItemView(Context context) {
        super(context);
        initComponent(context);
    }

    public SettingsSliderItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponent(context);

        // A missing icon attribute gives resource id 0.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingsSliderItem);
        ((ImageView)findViewById(R.id.start_icon)).setImageResource(a.getResourceId(R.styleable.SettingsSliderItem_startIcon, 0));
        ((ImageView)findViewById(R.id.end_icon)).setImageResource(a.getResourceId(R.styleable.SettingsSliderItem_endIcon, 0));
        a.recycle();
    }

    private void initComponent(Context context) {
        addView(LayoutInflater.from(context).inflate(R.layout.settings_slider_item, null, false), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ((SeekBar)findViewById(R.id.seek_bar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Forwards every progress change, including changes made by setProgress from code,
                // because fromUser is not checked.
                if (listener != null)
                    listener.onSliderChanged(SettingsSliderItemView.this, minimumValue + progress);
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    public void setSettingsSliderListener(SettingsSliderListener value) {
        listener = value;
    }

    /**
     * Depends on minimumValue, so call setRange first; with setRange(10, 50) the bar's max is 40,
     * and setProgress(25) moves the bar to 15.
     */
    public void setProgress(int value) {
        ((SeekBar)findViewById(R.id.seek_bar)).setProgress(value - minimumValue);
    }

    /**
     * Reverses setProgress: a bar position of 15 with a minimum of 10 gives 25.
     */
    public int getProgress() {
        return ((SeekBar)findViewById(R.id.seek_bar)).getProgress() + minimumValue;
    }

    public void setRange(int min, int max) {
        minimumValue = min;
        ((SeekBar)findViewById(R.id.seek_bar)).setMax(max - minimumValue);
    }
}
