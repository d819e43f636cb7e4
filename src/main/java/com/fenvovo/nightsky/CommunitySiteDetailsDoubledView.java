/*
 * A row that shows two title and value pairs side by side, built by inflating
 * community_site_details_doubled into itself. Only the five-argument constructor fills the four
 * text views; the other two just inflate the layout.
 */
package com.fenvovo.nightsky;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

public class CommunitySiteDetailsDoubledView extends FrameLayout {

	public CommunitySiteDetailsDoubledView(Context context) {
		super(context);
		initComponent(context);
	}

	/**
	 * initComponent must run first, because the four text views exist only inside the inflated
	 * layout.
	 */
	public CommunitySiteDetailsDoubledView(Context context, String name1, String value1, String name2, String value2) {
		super(context);
		initComponent(context);
		
		((TextView) findViewById(R.id.first_item_title)).setText(name1);
		((TextView) findViewById(R.id.first_item_value)).setText(value1);
		((TextView) findViewById(R.id.second_item_title)).setText(name2);
		((TextView) findViewById(R.id.second_item_value)).setText(value2);
	}
	
	public CommunitySiteDetailsDoubledView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initComponent(context);
	}
	
	private void initComponent(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflating with a null parent drops the root's layout attributes, so addView applies
		// default parameters.
		addView(inflater.inflate(R.layout.community_site_details_doubled, null, false));
	}
}
