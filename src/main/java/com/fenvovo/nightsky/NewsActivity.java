/*
 * Shows the news list: on creation it asks the NewsManager singleton for fresh entries and, when
 * they arrive, puts the first entry full width on top and the rest in rows of two below it inside
 * items_scroll. Tapping any item opens NewsEntryActivity with that entry's ID in the "entry_id"
 * extra. The itemsList field carries the built list between callbacks, so a later delivery
 * rebuilds into the same LinearLayout. A failed request shows a dialog whose button closes the
 * screen.
 */
package com.fenvovo.nightsky;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

public class NewsActivity extends Activity
{    
    /**
     * Created on the first delivery and reused afterwards; it is the only child placed in the
     * scroll view.
     */
    private LinearLayout itemsList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        Utilities.hideStatusBar(this);
        setContentView(R.layout.news_activity);
        
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { finish(); }
        });
        
        NewsManager.getInstance().updateNews(new NewsManager.NewsUpdateListener() {
			@Override
			public void onItemsReceived(ArrayList<NewsEntry> entries) {
				ScrollView itemsScroll = ((ScrollView)findViewById(R.id.items_scroll));
		   		// Detaches itemsList from the scroll view before it is added again, because a view
		   		// that still has a parent cannot be added to another and a ScrollView takes only
		   		// one child.
		   		itemsScroll.removeAllViews();
		   		
		   		if(itemsList == null)
		    	{
		    		itemsList = new LinearLayout(NewsActivity.this);
		    	} else {
		    		itemsList.removeAllViews();
		    	}
		    		
		   		itemsScroll.addView(itemsList, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		   		itemsList.setOrientation(LinearLayout.VERTICAL);
		    		
		    	// The first entry gets the full-width item layout; entries is expected to hold at
		    	// least one item, as index 0 is read without a size check.
		    	final NewsLastItemView lastItem = new NewsLastItemView(NewsActivity.this, entries.get(0));
		    	lastItem.setOnClickListener(new View.OnClickListener() {
		    		@Override
		    		public void onClick(View v) 
		    		{
		    			Intent intent = new Intent(NewsActivity.this, NewsEntryActivity.class);
		    			intent.putExtra("entry_id", lastItem.getEntry().getID());
		    			startActivity(intent);
		    		}
		    	});
		    		
		    	itemsList.addView(lastItem, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		    		
		    	LinearLayout lastRow = null;
		    	for(int i = 1; i < entries.size(); i ++)
		    	{
		    		// Odd indexes open a new row, so entries 1 and 2 share row 0, entries 3 and 4
		    		// share row 1, and so on.
		    		if(i % 2 == 1)
		    		{
		    			lastRow = new LinearLayout(NewsActivity.this);
		    			lastRow.setOrientation(LinearLayout.HORIZONTAL);
		    			itemsList.addView(lastRow, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		    		}
		    			
		    		final NewsItemView itemView = new NewsItemView(NewsActivity.this, entries.get(i));
		    		itemView.setOnClickListener(new View.OnClickListener() {
			    		@Override
			    		public void onClick(View v) 
			    		{
			    			Intent intent = new Intent(NewsActivity.this, NewsEntryActivity.class);
			    			intent.putExtra("entry_id", itemView.getEntry().getID());
			    			startActivity(intent);
			    		}
			    	});
		    		
		    		if(lastRow != null)
		    		{
		    			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
		    			int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getApplicationContext().getResources().getDisplayMetrics());
		    			// Outer edges get a 30dp margin and inner edges 15dp, so the gap between
		    			// two items is 30dp like the border. Items 1 to size-1 fill the rows two
		    			// by two, so the last row is (size-2)/2: with 5 entries, items 3 and 4
		    			// form row 1 and get the 30dp lower margin.
		    			layout.setMargins(margin * (i % 2 == 1 ? 2 : 1), 
		    							  margin * ((i - 1) / 2 == 0 ? 2 : 1),
		    							  margin * (i % 2 == 0 ? 2 : 1),
		    							  margin * ((i - 1) / 2 == (entries.size() - 2) / 2 ? 2 : 1));
		    			lastRow.addView(itemView, layout);
		    		}
		    	}
		    	
		    	// An odd count of grid items leaves one item alone in the last row; the empty
		    	// weighted view takes the other half so that item keeps the width of one column.
		    	// With 4 entries, item 3 sits alone in row 1 and gets the filler.
		    	if(lastRow != null && lastRow.getChildCount() == 1)
		    		lastRow.addView(new View(NewsActivity.this), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
			}

			@Override
			public void onRequestFailed() {
				// Skips the dialog when the activity is already closing, since it could no longer
				// be shown.
				if(isFinishing()) return;
				 
				try {
					new AlertDialog.Builder(NewsActivity.this)
			        .setTitle(R.string.app_name).setMessage(R.string.news_read_failed).setNegativeButton("Ok", new DialogInterface.OnClickListener() {
		    			@Override
		    			public void onClick(DialogInterface dialog, int which) { finish(); }
		    		}).create().show();	 
				} catch(Exception e) { Log.e("NightSky", e.getMessage()); }
			}
        });
    }
}
