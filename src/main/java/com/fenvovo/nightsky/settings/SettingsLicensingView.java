/*
 * Shows the settings page of data attributions: a layout inflated as it stands, with no controls
 * wired up in code, and a title taken from string resources.
 */
package com.fenvovo.nightsky.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.fenvovo.nightsky.R;

/**
 * Application settings page providing right attribution for used data.
 * 
 */
public class SettingsLicensingView extends SettingsPageView {

    //*********************************************
    // Constructing & destructing
    //*********************************************
    
    public SettingsLicensingView(Context context, AttributeSet attrs) {
        
        super(context, attrs);        
        initComponent(context);
    }
    
    public SettingsLicensingView(Context context) {
        
        super(context);
        initComponent(context);
    }

    private void initComponent(Context context) {
        
        //Inflate interface.
        LayoutInflater inflater = LayoutInflater.from(context);        
        // Inflated without a parent and then added, making the layout root this page's child.
        View view = inflater.inflate(R.layout.settings_licensing_view, null, false);        
        addView(view);
    }
    
    //*********************************************
    // Interface geometry & animation control
    //*********************************************
    
    @Override
    public String getPageTitle() {
        
        // Supplies the page title from the settings_licensing_title string.
        return getResources().getString(R.string.settings_licensing_title);
    }    
}
