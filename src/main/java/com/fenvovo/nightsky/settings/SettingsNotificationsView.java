/*
 * Builds the notifications settings page: a master switch and three per-category switches, each
 * loaded from and written back to the AppSettings singleton. Every switch gets its stored value
 * before its listener is attached, so setting the starting state never writes back to settings.
 * Turning the master switch off hides the three category switches without changing their own
 * stored values. The final visibility pass applies the same rule when the page is built.
 */
package com.fenvovo.nightsky.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.fenvovo.nightsky.AppSettings;
import com.fenvovo.nightsky.R;

public class SettingsNotificationsView extends SettingsPageView {
    public SettingsNotificationsView(Context context) {
        super(context);
        initComponent(context);
    }

    public SettingsNotificationsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponent(context);
    }

    @Override public String getPageTitle() {
        return getResources().getString(R.string.settings_notifications_title);
    }

    private void initComponent(Context context) {
        // Inflates the page layout first, because every findViewById below looks inside it.
        addView(LayoutInflater.from(context).inflate(R.layout.settings_notifications_view, null, false));
        final SettingsSwitcherItemView switcherNotifications = (SettingsSwitcherItemView)findViewById(R.id.notifications);
        final SettingsSwitcherItemView switcherNews = (SettingsSwitcherItemView)findViewById(R.id.news);
        final SettingsSwitcherItemView switcherSatellites = (SettingsSwitcherItemView)findViewById(R.id.satellites);
        final SettingsSwitcherItemView switcherSkyInfo = (SettingsSwitcherItemView)findViewById(R.id.sky_info);
        // Runs while the switch has no listener yet, so a stored value of true only moves the
        // switch and nothing is written back.
        switcherNotifications.setChecked(AppSettings.getInstance().isNotificationsEnabled());
        switcherNotifications.setSwitcherChangeListener(new SettingsSwitcherItemView.SettingsSwitcherListener() {
            @Override public void onSwitcherChanged(SettingsSwitcherItemView switcher, boolean value) {
                // Saves the master flag before changing visibility; the category flags are
                // untouched, so turning the master back on shows them with their earlier values.
                AppSettings.getInstance().setNotificationsEnabled(value);
                switcherNews.setVisibility(value ? VISIBLE : GONE);
                switcherSatellites.setVisibility(value ? VISIBLE : GONE);
                switcherSkyInfo.setVisibility(value ? VISIBLE : GONE);
            }
        });
        switcherNews.setChecked(AppSettings.getInstance().isNewsNotificationsEnabled());
        switcherNews.setSwitcherChangeListener(new SettingsSwitcherItemView.SettingsSwitcherListener() {
            @Override public void onSwitcherChanged(SettingsSwitcherItemView switcher, boolean value) {
                AppSettings.getInstance().setNewsNotificationsEnabled(value);
            }
        });
        switcherSatellites.setChecked(AppSettings.getInstance().isSatellitesNotificationsEnabled());
        switcherSatellites.setSwitcherChangeListener(new SettingsSwitcherItemView.SettingsSwitcherListener() {
            @Override public void onSwitcherChanged(SettingsSwitcherItemView switcher, boolean value) {
                AppSettings.getInstance().setSatellitesNotificationsEnabled(value);
            }
        });
        switcherSkyInfo.setChecked(AppSettings.getInstance().isSkyInfoNotificationsEnabled());
        switcherSkyInfo.setSwitcherChangeListener(new SettingsSwitcherItemView.SettingsSwitcherListener() {
            @Override public void onSwitcherChanged(SettingsSwitcherItemView switcher, boolean value) {
                AppSettings.getInstance().setSkyInfoNotificationsEnabled(value);
            }
        });

        // Mirrors the master listener for the starting state: with notifications stored as off,
        // all three category rows start hidden as GONE, so they take no space.
        switcherNews.setVisibility(AppSettings.getInstance().isNotificationsEnabled() ? VISIBLE : GONE);
        switcherSatellites.setVisibility(AppSettings.getInstance().isNotificationsEnabled() ? VISIBLE : GONE);
        switcherSkyInfo.setVisibility(AppSettings.getInstance().isNotificationsEnabled() ? VISIBLE : GONE);
    }
}
