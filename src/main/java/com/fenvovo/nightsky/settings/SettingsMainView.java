/*
 * Builds the main settings page of switches, each loaded from AppSettings and saving its new value
 * back there on change. Some switches also act at once: sound starts or stops playback through
 * SoundManager and posts an UPDATE_SETTINGS_MENU message, augmented reality starts or stops
 * capture on MainActivity, and red vision is applied to MainActivity too. In the lite version the
 * satellites, rocket bodies and augmented reality switches are hidden, though their listeners are
 * still attached.
 */
package com.fenvovo.nightsky.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.fenvovo.nightsky.AppSettings;
import com.fenvovo.nightsky.MainActivity;
import com.fenvovo.nightsky.NotificationCenter;
import com.fenvovo.nightsky.R;
import com.fenvovo.nightsky.SoundManager;
import com.fenvovo.nightsky.VersionManager;

/**
 * Nigh sky application settings page.
 * Where user can tweak main settings.
 *  
 */
public class SettingsMainView extends SettingsPageView {
    
    //*********************************************
    // Constructing & destructing
    //*********************************************
    
    public SettingsMainView(Context context, AttributeSet attrs) {
        
        super(context, attrs);        
        initComponent(context);
    }
    
    public SettingsMainView(Context context) {
        
        super(context);
        initComponent(context);
    }

    private void initComponent(Context context) {
        
        //Inflate interface.
        LayoutInflater inflater = LayoutInflater.from(context);        
        // Inflated without a parent and added as the page's child so the findViewById lookups
        // below resolve.
        View containerView = inflater.inflate(R.layout.settings_main_view, null, false);        
        addView(containerView);

        //Assemble controls to variables.
        final SettingsSwitcherItemView soundSwitcher = (SettingsSwitcherItemView)findViewById(R.id.sound_effects);
        final SettingsSwitcherItemView infoPackSwitcher = (SettingsSwitcherItemView)findViewById(R.id.info_pack);
        final SettingsSwitcherItemView imperialUnitsSwitcher = (SettingsSwitcherItemView)findViewById(R.id.imperial_units);
        final SettingsSwitcherItemView subscriptionsSwitcher = (SettingsSwitcherItemView)findViewById(R.id.reminder);
        final SettingsSwitcherItemView redVisionSwitcher = (SettingsSwitcherItemView)findViewById(R.id.red_vision);
        final SettingsSwitcherItemView satelitesSwitcher = (SettingsSwitcherItemView)findViewById(R.id.satellites);
        final SettingsSwitcherItemView rocketBodiesSwitcher = (SettingsSwitcherItemView)findViewById(R.id.rocket_bodies);
        final SettingsSwitcherItemView augmentedRealitySwitcher = (SettingsSwitcherItemView)findViewById(R.id.augmented_reality);
        
        //If version is lite disable some features.
        if(VersionManager.isLite(context)) {
            // GONE removes these rows from the layout so the remaining ones close up; the settings
            // stored behind them stay unchanged.
            satelitesSwitcher.setVisibility(View.GONE);
            rocketBodiesSwitcher.setVisibility(View.GONE);
            augmentedRealitySwitcher.setVisibility(View.GONE);
        }
        
        //Background sounds sound.
        soundSwitcher.setChecked(AppSettings.getInstance().isSoundsEnabled());
        // Listeners are attached after setChecked, so the initial state read from AppSettings is
        // not written back through them.
        soundSwitcher.setSwitcherChangeListener(new SettingsSwitcherItemView.SettingsSwitcherListener() {
            @Override
            public void onSwitcherChanged(SettingsSwitcherItemView settingSwitcher, boolean newValue) {
                // The setting is saved before UPDATE_SETTINGS_MENU is posted, so a receiver
                // reading AppSettings sees the new value; playback is then started or stopped to
                // match.
                AppSettings.getInstance().setSoundsEnabled(newValue);
                NotificationCenter.getInstance().postMessage(SettingsMainView.this, "UPDATE_SETTINGS_MENU");
                if(newValue) SoundManager.getInstance().startPlayback();
                else SoundManager.getInstance().stopPlayback();
            }
        });
        
        //Augmented reality.
        augmentedRealitySwitcher.setChecked(AppSettings.getInstance().isAREnabled());
        augmentedRealitySwitcher.setSwitcherChangeListener(new SettingsSwitcherItemView.SettingsSwitcherListener() {
            @Override
            public void onSwitcherChanged(SettingsSwitcherItemView settingSwitcher, boolean newValue) {
                AppSettings.getInstance().setAREnabled(newValue);
                // Capture is switched at once through MainActivity.getInstance(), which has to
                // return a live activity for this call to succeed.
                if(newValue) MainActivity.getInstance().startCapture();
                else MainActivity.getInstance().stopCapture();
            }
        });
        
        //Info pack.
        infoPackSwitcher.setChecked(AppSettings.getInstance().isInfoPackEnabled());
        infoPackSwitcher.setSwitcherChangeListener(new SettingsSwitcherItemView.SettingsSwitcherListener() {            
            @Override
            public void onSwitcherChanged(SettingsSwitcherItemView settingSwitcher, boolean newValue) {
                // Only stored, with nothing else told of the change; the units, reminder,
                // satellites and rocket bodies switches below work the same way.
                AppSettings.getInstance().setInfoPackEnabled(newValue);
            }
        });

        //Measument units.
        imperialUnitsSwitcher.setChecked(AppSettings.getInstance().isUseImperialUnits());
        imperialUnitsSwitcher.setSwitcherChangeListener(new SettingsSwitcherItemView.SettingsSwitcherListener() {            
            @Override
            public void onSwitcherChanged(SettingsSwitcherItemView settingSwitcher, boolean newValue) {
                AppSettings.getInstance().setUseImperialUnits(newValue);
            }
        });
        
        //Subscription reminder.
        subscriptionsSwitcher.setChecked(AppSettings.getInstance().isSubscriptionsReminderEnabled());
        subscriptionsSwitcher.setSwitcherChangeListener(new SettingsSwitcherItemView.SettingsSwitcherListener() {            
            @Override
            public void onSwitcherChanged(SettingsSwitcherItemView settingSwitcher, boolean newValue) {
                AppSettings.getInstance().setSubscriptionsReminderEnabled(newValue);
            }
        });
        
        //Red vision switcher.
        redVisionSwitcher.setChecked(AppSettings.getInstance().isRedVisionEnabled());
        redVisionSwitcher.setSwitcherChangeListener(new SettingsSwitcherItemView.SettingsSwitcherListener() {
            @Override
            public void onSwitcherChanged(SettingsSwitcherItemView settingSwitcher, boolean newValue) {
                // Stored in AppSettings and also passed to MainActivity so the current screen
                // changes at once.
                AppSettings.getInstance().setRedVisionEnabled(newValue);
                MainActivity.getInstance().setRedVisionEnabled(newValue);
            }
        });
        
        //Satelites switcher.
        satelitesSwitcher.setChecked(AppSettings.getInstance().isSatellitesEnabled());
        satelitesSwitcher.setSwitcherChangeListener(new SettingsSwitcherItemView.SettingsSwitcherListener() {
            @Override
            public void onSwitcherChanged(SettingsSwitcherItemView settingSwitcher, boolean newValue) {
                // In the lite version this switch is hidden, so the stored value keeps whatever it
                // held before.
                AppSettings.getInstance().setSatellitesEnabled(newValue);
            }
        });
        
        //Rocket bodies switcher.
        rocketBodiesSwitcher.setChecked(AppSettings.getInstance().isRocketBodiesEnabled());
        rocketBodiesSwitcher.setSwitcherChangeListener(new SettingsSwitcherItemView.SettingsSwitcherListener() {
            @Override
            public void onSwitcherChanged(SettingsSwitcherItemView settingSwitcher, boolean newValue) {
                AppSettings.getInstance().setRocketBodiesEnabled(newValue);
            }
        });
    }
    
    //*********************************************
    // Interface geometry & animation control
    //*********************************************
    
    @Override
    public String getPageTitle() {
        
        // Supplies the page title from the settings_main_title string resource.
        return getResources().getString(R.string.settings_main_title);
    }    
}
