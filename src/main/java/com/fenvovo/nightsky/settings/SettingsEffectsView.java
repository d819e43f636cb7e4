/*
 * Builds the effects settings page, loading each control from AppSettings and writing every change
 * straight back to it. Name display, constellation lines and background overlays are switches,
 * while fade time and overlay transparency are sliders whose integer position is scaled into a
 * fractional setting. The fade slider and its label are shown only while names are not permanently
 * shown, and the transparency slider only while overlays are on.
 */
package com.fenvovo.nightsky.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fenvovo.nightsky.AppSettings;
import com.fenvovo.nightsky.R;

/**
 * Nigh sky application settings page.
 * Where user can tweak visual effects.
 *  
 */
public class SettingsEffectsView extends SettingsPageView {
    
    //*********************************************
    // Constructing & destructing
    //*********************************************
    
    public SettingsEffectsView(Context context, AttributeSet attrs) {
        
        super(context, attrs);        
        initComponent(context);
    }
    
    public SettingsEffectsView(Context context) {
        
        super(context);
        initComponent(context);
    }
    
    private void initComponent(Context context) {
        
        //Inflate interface.
        LayoutInflater inflater = LayoutInflater.from(context);        
        // Inflated without a parent and added as the page's child so the findViewById calls below
        // can find the controls.
        View containerView = inflater.inflate(R.layout.settings_effects_view, null, false);        
        addView(containerView);

        //Assemble controls to variables.
        final SettingsSwitcherItemView showNamesSwitcher = (SettingsSwitcherItemView)findViewById(R.id.show_names);
        final SettingsSliderItemView fadingSpeedSlider = (SettingsSliderItemView)findViewById(R.id.fade_speed_slider);
        final TextView secondsToFadeLabel = (TextView)findViewById(R.id.seconds_to_fade);
        final SettingsSwitcherItemView showLinesSwitcher = (SettingsSwitcherItemView)findViewById(R.id.show_lines);
        final SettingsSwitcherItemView showOverlaysSwitcher = (SettingsSwitcherItemView)findViewById(R.id.show_overlays);
        final SettingsSliderItemView transparencySlider = (SettingsSliderItemView)findViewById(R.id.transparency_slider);
        
        //Control names.
        showNamesSwitcher.setChecked(AppSettings.getInstance().isPermanentlyShowNames());
        // Each control gets its stored value before its listener is attached, so any notification
        // from that initial set reaches no listener and writes nothing back.
        showNamesSwitcher.setSwitcherChangeListener(new SettingsSwitcherItemView.SettingsSwitcherListener() {            
            @Override
            public void onSwitcherChanged(SettingsSwitcherItemView settingSwitcher, boolean newValue) {

                AppSettings.getInstance().setPermanentlyShowNames(newValue);

                // Turning permanent names on hides the fade slider and its label together; turning
                // it off shows both again.
                fadingSpeedSlider.setVisibility(newValue == false ? View.VISIBLE : View.GONE);
                secondsToFadeLabel.setVisibility(newValue == true ? View.GONE : View.VISIBLE);
            }
        });
        
        // The slider works in tenths of a second, so 5 to 150 stands for 0.5 to 15.0 seconds.
        // Example: a stored fade time of 2.35 becomes round(23.5) = 24 on the slider, and moving
        // the slider to 24 stores 2.4.
        fadingSpeedSlider.setRange(5, 150);
        fadingSpeedSlider.setProgress((int) Math.round(AppSettings.getInstance().getObjectsFadeTime() * 10));
        fadingSpeedSlider.setSettingsSliderListener(new SettingsSliderItemView.SettingsSliderListener() {
            @Override
            public void onSliderChanged(SettingsSliderItemView settingSlider, int progress) {

                AppSettings.getInstance().setObjectsFadeTime(progress / 10.0);
                // The label is rebuilt from the same position, so 24 shows as 2.4 followed by the
                // settings_seconds_to_fade string.
                secondsToFadeLabel.setText(progress / 10.0f + " " + getResources().getString(R.string.settings_seconds_to_fade));
            }
        });        
        // At first the label shows the stored value unrounded, so 2.35 reads 2.35 until the slider
        // first moves.
        secondsToFadeLabel.setText(AppSettings.getInstance().getObjectsFadeTime() + " "
                + getResources().getString(R.string.settings_seconds_to_fade));        
        // Both start hidden when names are permanently shown, matching what the switch listener
        // does later.
        fadingSpeedSlider.setVisibility(
                AppSettings.getInstance().isPermanentlyShowNames() == false
                ? View.VISIBLE : View.GONE);
        secondsToFadeLabel.setVisibility(
                AppSettings.getInstance().isPermanentlyShowNames() == false
                ? View.VISIBLE : View.GONE);
        
        //Control line visibilities.
        showLinesSwitcher.setChecked(AppSettings.getInstance().isShowConstellationsLines());
        showLinesSwitcher.setSwitcherChangeListener(new SettingsSwitcherItemView.SettingsSwitcherListener() {            
            @Override
            public void onSwitcherChanged(SettingsSwitcherItemView settingSwitcher, boolean newValue) {

                AppSettings.getInstance().setShowConstellationsLines(newValue);
            }
        });

        //Control visibility of images in background.
        showOverlaysSwitcher.setChecked(AppSettings.getInstance().isShowConstellationsOverlays());
        showOverlaysSwitcher.setSwitcherChangeListener(new SettingsSwitcherItemView.SettingsSwitcherListener() {
            @Override
            public void onSwitcherChanged(SettingsSwitcherItemView settingSwitcher, boolean newValue) {

                AppSettings.getInstance().setShowConstellationsOverlays(newValue);

                // The transparency slider is shown only while overlays are enabled.
                transparencySlider.setVisibility(newValue == true ? View.VISIBLE : View.GONE);
            }
        });

        //Controls transparency of images in background.
        transparencySlider.setVisibility(AppSettings.getInstance().isShowConstellationsOverlays() == true
                ? View.VISIBLE : View.GONE);
        transparencySlider.setRange(0, 100);
        // Transparency is stored as a fraction from 0.0 to 1.0 and shown as a percentage: 0.357
        // becomes 36 on the slider, and moving the slider to 36 stores 0.36.
        transparencySlider.setProgress((int) Math.round(AppSettings.getInstance().getConstellationsTransparency() * 100));
        transparencySlider.setSettingsSliderListener(new SettingsSliderItemView.SettingsSliderListener() {            
            @Override
            public void onSliderChanged(SettingsSliderItemView settingSlider, int progress) {

                AppSettings.getInstance().setConstellationsTransparency(progress / 100.0);
            }
        });
    }
    
    //*********************************************
    // Interface geometry & animation control
    //*********************************************
    
    @Override
    public String getPageTitle() {
        
        // Supplies the page title from the settings_effects_title string resource.
        return getResources().getString(R.string.settings_effects_title);
    }    
}
