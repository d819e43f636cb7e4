/*
 * Compact list row for a news entry: it inflates news_closed_entry into itself and fills the
 * title, date and cover from a NewsEntry, either through the entry constructor or a later setEntry
 * call; makeCurrent gives it an opaque dark background to mark the entry being read.
 */
package com.fenvovo.nightsky;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class NewsClosedEntryView extends FrameLayout
{

    public NewsClosedEntryView(Context context) 
    {		
        super(context);    
        initComponent(context);
    }
        
    public NewsClosedEntryView(Context context, NewsEntry entry)
    {
        super(context);    
        initComponent(context);
        setEntry(entry);
    }
        
    public NewsClosedEntryView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);    
        initComponent(context);
    }
            
    private void initComponent(Context context)
    {
    	LayoutInflater inflater = LayoutInflater.from(context);
    	// With a null root the inflated layout's own layout_ attributes are dropped, and addView
    	// gives it this frame's default parameters.
    	View view = inflater.inflate(R.layout.news_closed_entry, null, false);
    	addView(view);
    }
    
    public void setEntry(NewsEntry entry)
    {
    	((TextView)findViewById(R.id.item_title)).setText(entry.getTitle());
    	((TextView)findViewById(R.id.item_date)).setText(entry.getDate());
    	Utilities.updateImageView((ImageView)findViewById(R.id.item_cover), entry.getCoverURL());
    }
    
    public void makeCurrent()
    {
    	setBackgroundColor(0xFF313131);
    }
}
