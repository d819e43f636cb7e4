/*
 * Frames an object detail page inside a layout with a title bar and a back button. The
 * three-argument constructor creates the ObjectInfoView for the given name and asset path and
 * places it in the content holder. The other constructors only inflate the empty frame.
 */
package com.fenvovo.nightsky;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class ObjectInfoViewWrapper extends FrameLayout {
	public ObjectInfoViewWrapper(Context context)
	{
		super(context);
		
		initComponent(context);
	}
	
	public ObjectInfoViewWrapper(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		initComponent(context);
	}
	
	public ObjectInfoViewWrapper(final Context context, String objectName, String path)
	{
		super(context);
		
		initComponent(context);
		
		// Returning true consumes every touch on the content holder, so touches are not passed on
		// to views beneath it.
		findViewById(R.id.content_holder).setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		((FrameLayout)findViewById(R.id.content_holder)).addView(new ObjectInfoView(context, objectName, path), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		((TextView)findViewById(R.id.page_title)).setText(objectName);
		
		// Back goes through the activity's own back handling, which requires that this view's
		// context is an Activity.
		findViewById(R.id.back_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity)getContext()).onBackPressed();
			}
		});
	}
	
	private void initComponent(Context context)
	{
		addView(LayoutInflater.from(context).inflate(R.layout.object_info_view_wrapper, null, false));
	}
}
