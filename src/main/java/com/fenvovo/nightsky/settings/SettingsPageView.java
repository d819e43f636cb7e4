/*
 * Base class for settings pages: a frame layout whose title is an empty string unless a subclass
 * overrides getPageTitle.
 */
package com.fenvovo.nightsky.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SettingsPageView extends FrameLayout {
    public SettingsPageView(Context context) {
        super(context);
    }

    public SettingsPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getPageTitle() {
        return "";
    }
}
