/*
 * Provides the world traveller panel with three tabs: text search, picking a location, and the
 * current GPS location. selectItem switches the tab backgrounds and visible subviews and tells
 * WorldTravellerManager whether to pick a location or use the current one. A submitted search
 * hides the editor, asks the manager to find the place, and restores the editor when the manager's
 * listener answers. While attached, a timer polls the native shouldDisplay every 10 ms and, when
 * the answer changes, shows or hides the panel on the UI thread and stops or resumes location
 * picking to match.
 */
package com.fenvovo.nightsky;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This view provide interface for world traveller iteraction.
 *
 */
public class WorldTravellerView extends FrameLayout {
    
    //*********************************************
    // Constructing & destructing
    //*********************************************
    
    public WorldTravellerView(Context context, AttributeSet attrs) {
        
        super(context, attrs);        
        initComponent(context);
    }
    
    public WorldTravellerView(Context context) {
        
        super(context);
        initComponent(context);
    }
    
    private void initComponent(Context context) {
        
        //Inflate interface.
        LayoutInflater inflater = LayoutInflater.from(context);        
        // Inflated without a parent and added as this frame's child so the findViewById lookups
        // below resolve against it.
        View view = inflater.inflate(R.layout.world_traveller_view, null, false);        
        addView(view);
        
        //Set displayed state.
        isDisplayed = this.getVisibility() == View.VISIBLE;
        
        //Setup listeners.
        this.findViewById(R.id.traveller_search_button).setOnClickListener(new OnClickListener() {
            // Tabs map to indices 0 for search, 1 for picking a location and 2 for GPS, the values
            // selectItem accepts.
            @Override
            public void onClick(View button) { WorldTravellerView.this.selectItem(0); }
        });
        this.findViewById(R.id.traveller_select_location_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View button) { WorldTravellerView.this.selectItem(1); }
        });
        this.findViewById(R.id.traveller_gps_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View button) { WorldTravellerView.this.selectItem(2); }
        });
        //Set correct color for any text field.
        ViewGroup viewGroup = (ViewGroup)this.findViewById(R.id.traveller_search_field);
        // Each TextView that Utilities.findChildrenByClass returns for the search field is turned
        // white; the raw Iterator is why the cast is needed.
        for(Iterator iterator = Utilities.findChildrenByClass(viewGroup, TextView.class).iterator(); iterator.hasNext();) {
            TextView textView = (TextView)iterator.next();
            textView.setTextColor(Color.WHITE);
        }
        //Set listener for entered location text.
        SearchView search = (SearchView)this.findViewById(R.id.traveller_search_field);
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {            
            @Override
            public boolean onQueryTextSubmit(String query) {
                //Hide editing view and show search progress view.
                WorldTravellerView.this.findViewById(R.id.traveller_search_view).setVisibility(View.INVISIBLE);
                // Swaps the editor for the progress view until the manager's listener reports a
                // location or an error.
                WorldTravellerView.this.findViewById(R.id.traveller_searching_view).setVisibility(View.VISIBLE);
                WorldTravellerManager.getInstance().findLocation(query, new WorldTravellerManager.LocationListener() {
                    @Override
                    public void onLocationFound(WorldTravellerLocation location) {
                        //Restore view to normal state.
                        WorldTravellerView.this.findViewById(R.id.traveller_search_view).setVisibility(View.VISIBLE);
                        WorldTravellerView.this.findViewById(R.id.traveller_searching_view).setVisibility(View.INVISIBLE);
                        //Update address box and tell manager about chosen location.
                        SearchView search = (SearchView)WorldTravellerView.this.findViewById(R.id.traveller_search_field);
                        // Passing false fills in the resolved address without submitting it, so
                        // this query listener does not run again.
                        search.setQuery(location.getAddress(), false);
                        WorldTravellerManager.getInstance().useLocation(location);
                    }
                    @Override
                    public void onError() {
                        WorldTravellerView.this.findViewById(R.id.traveller_search_view).setVisibility(View.VISIBLE);
                        WorldTravellerView.this.findViewById(R.id.traveller_searching_view).setVisibility(View.INVISIBLE);
                        AlertDialog.Builder builder = new AlertDialog.Builder(WorldTravellerView.this.getContext());
                        builder.setTitle(R.string.app_name);
                        // The location_not_found pattern receives the submitted query, so the
                        // dialog names the text that failed.
                        builder.setMessage(String.format(WorldTravellerView.this.getResources().getString(R.string.location_not_found), query));
                        builder.setNeutralButton("Ok", null);
                        builder.create().show();
                    }
                });
                //Returning false lets the search view perform its default action.
                return false;
            }
            // Typing alone starts nothing; only a submitted query triggers a search.
            @Override
            public boolean onQueryTextChange(String newText) {return false;}
        });
    }
    
    //*********************************************
    // UI interaction
    //*********************************************
    
    private int selected = 2;
    
    public void selectItem(int item) {
        
        // A repeat of the current tab or an index outside 0 to 2 is ignored, so the manager is not
        // told to switch twice. Since selected starts at 2, calling selectItem(2) before another
        // tab is chosen does nothing.
        if(selected != item && item >= 0 && item <= 2) {

            selected = item;
            
            //Update button backgrounds and visibility of apropriate view.
            this.findViewById(R.id.traveller_search_button).setBackgroundDrawable
                (getResources().getDrawable(selected == 0 ? R.drawable.world_traveller_search_selected : R.drawable.world_traveller_search));
            this.findViewById(R.id.traveller_select_location_button).setBackgroundDrawable
                (getResources().getDrawable(selected == 1 ? R.drawable.world_traveller_location_selected : R.drawable.world_traveller_location));
            this.findViewById(R.id.traveller_gps_button).setBackgroundDrawable
                (getResources().getDrawable(selected == 2 ? R.drawable.world_traveller_gps_selected : R.drawable.world_traveller_gps));
            
            // Exactly one subview is visible and the other two stay INVISIBLE, keeping their
            // layout space. Example: selectItem(1) from 2 shows traveller_select_location, gives
            // the location button its selected drawable, and starts picking.
            this.findViewById(R.id.traveller_search_view).setVisibility(selected == 0 ? View.VISIBLE : View.INVISIBLE);
            this.findViewById(R.id.traveller_select_location).setVisibility(selected == 1 ? View.VISIBLE : View.INVISIBLE);
            this.findViewById(R.id.traveller_current_gps).setVisibility(selected == 2 ? View.VISIBLE : View.INVISIBLE);
            
            //Tell manager how to switch.
            if(selected == 0)
                WorldTravellerManager.getInstance().stopPickingLocation();
            else if(selected == 1)
                WorldTravellerManager.getInstance().startPickingLocation();
            else if(selected == 2) {
            
                // Picking is stopped before the current location is used, so moving from tab 1 to
                // the GPS tab ends picking.
                WorldTravellerManager.getInstance().stopPickingLocation();
                WorldTravellerManager.getInstance().useCurrentLocation();
            }
        }
    }
    
    //*********************************************
    // Displaying
    //*********************************************
    
    private Timer updateTimer = null;

    /**
     * Mirrors whether the panel is shown; taken from the real visibility at construction and
     * compared with shouldDisplay on every timer tick.
     */
    private boolean isDisplayed = true;

    /**
     * Implemented in native code; its result decides whether the panel should be visible.
     */
    private static native boolean shouldDisplay();
    
    @Override
    protected void onAttachedToWindow() {

        super.onAttachedToWindow();
        
        // A new timer is made on each attach because onDetachedFromWindow cancels the previous
        // one, and a cancelled Timer cannot schedule again.
        updateTimer = new Timer("WorldTravellerView.onAttachedToWindow()");
        updateTimer.schedule(new TimerTask() {            
            @Override
            public void run() {
                // Runs on the timer thread every 10 ms; work is posted to the UI thread only when
                // shouldDisplay changes. The cast below requires getContext to be an Activity.
                if(isDisplayed != shouldDisplay()) {
                    isDisplayed = shouldDisplay();
                    ((Activity)(getContext())).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Visibility must change on the UI thread, hence runOnUiThread.
                            // Showing the panel again with tab 1 selected resumes picking, while
                            // hiding it stops picking whatever tab is selected.
                            WorldTravellerView.this.setVisibility(isDisplayed? VISIBLE : GONE);
                            if(isDisplayed) {
                                if(selected == 1)
                                    WorldTravellerManager.getInstance().startPickingLocation();
                            } else
                                WorldTravellerManager.getInstance().stopPickingLocation();
                        }
                    });
                }
            }
        }, 0, 10);
    }

    @Override
    protected void onDetachedFromWindow() {

        super.onDetachedFromWindow();

        // Stops the polling so no further UI updates are posted for a detached view.
        updateTimer.cancel();
    }    
}
