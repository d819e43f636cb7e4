/*
 * A single title and value row, built by inflating community_details_item into itself. Only the
 * three-argument constructor sets the two texts.
 */
package com.fenvovo.nightsky;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

public class CommunitySiteDetailsView extends FrameLayout {

	public CommunitySiteDetailsView(Context context) {
		super(context);
		initComponent(context);
	}

	/**
	 * Inflation has to come before the lookups below, since item_title and item_value live in the
	 * inflated layout.
	 */
	public CommunitySiteDetailsView(Context context, String name, String value) {
		super(context);
		initComponent(context);
		
		((TextView) findViewById(R.id.item_title)).setText(name);
		((TextView) findViewById(R.id.item_value)).setText(value);
	}
	
	public CommunitySiteDetailsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initComponent(context);
	}
	
	private void initComponent(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		addView(inflater.inflate(R.layout.community_details_item, null, false));
	}
}
