/*
 * A settings page that inflates the user guide layout into itself and takes its title from a
 * string resource, with no other state or behaviour.
 */
package com.fenvovo.nightsky.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.fenvovo.nightsky.R;

public class SettingsUserGuideView extends SettingsPageView {
	public SettingsUserGuideView(final Context context) {
		super(context);
		initComponent(context);
	}

	public SettingsUserGuideView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initComponent(context);
	}
	
	/**
	 * Both constructors run this after super, so the guide layout is added when the view is built.
	 */
	private void initComponent(final Context context) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		final View parentView = inflater.inflate(R.layout.settings_userguide_view, null, false);
		addView(parentView);
	}

	@Override
	public String getPageTitle() {
		return getResources().getString(R.string.settings_guide_title);
	}
}
