/*
 * Shows a dismissible banner naming the location the traveller is now exploring; either
 * constructor inflates the layout and records the newest instance for getInstance, setLocation
 * fills in the text, show makes the banner visible, and its hide button sets it to GONE.
 */
package com.fenvovo.nightsky;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Popup view to display when traveller is active.
 * It needs to be shown only once when new location is selected.
 * 
 */
public class WorldTravellerPopup extends FrameLayout {
    
    //*********************************************
    // Constructing
    //*********************************************
    
    public WorldTravellerPopup(Context context, AttributeSet attrs) {
        
        super(context, attrs);
        initComponent(context);
    }
    
    public WorldTravellerPopup(Context context) {
        
        super(context);
        initComponent(context);
    }
    
    private void initComponent(Context context) {
        
        //Remember component for right access.
        instance = WorldTravellerPopup.this;
        
        //Inflate interface.
        LayoutInflater inflater = LayoutInflater.from(context);        
        // Inflated without a parent and then added, so the layout root becomes this frame's child
        // and findViewById on this popup can reach its views.
        View view = inflater.inflate(R.layout.world_traveller_popup, null, false);        
        addView(view);
        
        //Add click listeners.
        this.findViewById(R.id.traveller_hide_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View button) {WorldTravellerPopup.this.setVisibility(View.GONE);}
        });
    }
    
    //*********************************************
    // Properties
    //*********************************************
    
    private static WorldTravellerPopup instance = null;
    /**
     * Returns the popup constructed last, or null before any has been built; each new construction
     * replaces the earlier one.
     */
    public static WorldTravellerPopup getInstance() {return instance;}
    
    //*********************************************
    // Displaying
    //*********************************************
    
    public void setLocation(WorldTravellerLocation location) {
        
        //Display traveller explore lable.
        TextView view = (TextView)findViewById(R.id.traveller_popup_text);
        // The now_explore_in string is a format pattern whose placeholder receives the location's
        // name through String.format.
        view.setText(String.format(getContext().getString(R.string.now_explore_in), location.getName()));
    }
    
    public void show() {
        
        // The text is not touched here, so the label from the last setLocation call is what
        // appears.
        setVisibility(View.VISIBLE);
    }
}
