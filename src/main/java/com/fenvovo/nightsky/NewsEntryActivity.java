/*
 * Shows the full text of one news entry alongside compact rows for the other entries, taken from
 * NewsManager's entries. The entry is picked by the "entry_id" extra and re-picked in place when
 * another row is tapped, by rebuilding the whole list. If the layout has a content_holder, the
 * opened entry goes there and its row in the list is only highlighted; otherwise it opens inline
 * within the list. A layout listener keeps the scroll view positioned on the active entry.
 */
package com.fenvovo.nightsky;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class NewsEntryActivity extends ActivityWithFacebook
{
	/**
	 * The view for the selected entry in items_list; null when no entry matches the requested ID.
	 */
	private View activeEntryView = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        Utilities.hideStatusBar(this);
        setContentView(R.layout.news_entry);
        
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { finish(); }
        });
        
        ((LinearLayout)findViewById(R.id.items_list)).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
			{
				if(activeEntryView == null)
					return;
				
				final ScrollView itemsScroll = ((ScrollView)findViewById(R.id.items_scroll));

				final int position = activeEntryView.getTop();
				// The scroll is posted so it runs after the current layout pass; the listener
				// fires on every layout of the list, so later size changes re-align it too.
				itemsScroll.post(new Runnable() {
					@Override
					public void run() { itemsScroll.scrollTo(0, position); }	
				});
			}
        });
        
        // Defaults to 0 when the extra is missing; an ID with no matching entry leaves no entry
        // opened.
        int entryID = getIntent().getIntExtra("entry_id", 0);
        buildEntries(entryID);
    }
    
    private void buildEntries(int activeID)
    {
    	LinearLayout itemsList = (LinearLayout)findViewById(R.id.items_list);
    	itemsList.removeAllViews();
    	
    	activeEntryView = null;
    	for(final NewsEntry current : NewsManager.getInstance().getEntries())
    	{
    		if(current.getID() == activeID)
    		{
    			if(findViewById(R.id.content_holder) == null)
    			{
    				activeEntryView = new NewsOpenedEntryView(this, current);
    				itemsList.addView(activeEntryView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    			} else {
    				activeEntryView = new NewsClosedEntryView(this, current);
    				((NewsClosedEntryView)activeEntryView).makeCurrent();
    				itemsList.addView(activeEntryView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    				
    				((ScrollView)findViewById(R.id.content_holder)).removeAllViews();
    				((ScrollView)findViewById(R.id.content_holder))
    					.addView(new NewsOpenedEntryView(this, current), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    			}
    		} else {
    			NewsClosedEntryView entryView = new NewsClosedEntryView(this, current);
    			entryView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) { buildEntries(current.getID()); }	
    			});
    			
    			itemsList.addView(entryView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    		}
    	}
    }
}
