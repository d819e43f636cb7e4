/*
 * Full-width tile for the first entry in NewsActivity's list; apart from inflating news_last_item,
 * it works like NewsItemView, filling date, title and cover from the entry given to its
 * constructor.
 */
package com.fenvovo.nightsky;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class NewsLastItemView extends FrameLayout
{

	private NewsEntry itemsEntry;
	
    public NewsLastItemView(Context context) 
    {		
        super(context);    
        initComponent(context);
    }
        
    public NewsLastItemView(Context context, NewsEntry entry)
    {
        super(context);    
        initComponent(context);
        this.itemsEntry = entry;
        
        ((TextView)findViewById(R.id.item_date)).setText(entry.getDate());
        ((TextView)findViewById(R.id.item_title)).setText(entry.getTitle());
        Utilities.updateImageView((ImageView)findViewById(R.id.item_cover), entry.getCoverURL());
    }
        
    public NewsLastItemView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);    
        initComponent(context);
    }
            
    private void initComponent(Context context)
    {
    	LayoutInflater inflater = LayoutInflater.from(context);
    	View view = inflater.inflate(R.layout.news_last_item, null, false);
    	addView(view);
    }
    
    /**
     * Returns the constructor's entry, read by NewsActivity to put its ID in the "entry_id" extra;
     * null for views made with the other two constructors.
     */
    public NewsEntry getEntry()
    {
    	return itemsEntry;
    }
}
